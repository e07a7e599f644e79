// Stand-in for the android-cropimage library's CropImageIntentBuilder, which no registry serves:
// it builds the standard crop intent (action com.android.camera.action.CROP) for the source image,
// asking for a square picture of the given size written to the output uri.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
    private final int outputX;
    private final int outputY;
    private final Uri output;
    private Uri source;

    public CropImageIntentBuilder(int outputX, int outputY, Uri output) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.output = output;
    }

    public CropImageIntentBuilder setSourceImage(Uri source) {
        this.source = source;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }
}
