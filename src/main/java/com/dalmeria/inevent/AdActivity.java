/*
 * Shows the bitmap held in GlobalContents.adToShow for three seconds, then clears that static and
 * finishes; back presses do nothing meanwhile.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;

public class AdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        final GlobalContents gc = GlobalContents.getGlobalContents(this);
        ImageView ad = (ImageView) findViewById(R.id.iv_ad);
        ad.setImageBitmap(GlobalContents.adToShow);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The shared bitmap reference is released before the screen closes.
                GlobalContents.adToShow = null;
                finish();
            }
        }, 3000);
    }

    @Override
    public void onBackPressed(){
        return;
    }
}
