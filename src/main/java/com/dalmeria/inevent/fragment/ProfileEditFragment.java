/*
 * Edits the signed-in user's name, headline, telephone, city and picture, sends the changes to the
 * server, then returns to the profile screen. The save item checks the name and builds a
 * SaveProfile. Its constructor passes the changed field names to user.edit, and its requestResults
 * counts one reply per field before storing the user. The picture goes through two activity
 * results, picking (request code 9) then cropping (10). UploadPicture then uploads the cropped
 * file and sends a second request that stores the new image url. Both request objects write to the
 * user object held by the fragment.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.camera.CropImageIntentBuilder;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user edits their name, headline, telephone and city, and their picture (picked,
 * cropped square and uploaded). Only the changed fields are sent, one request each; then the
 * profile shows again.
 */
public class ProfileEditFragment extends Fragment {

    private ToolbarActivity mainActivity;
    private Person user;
    private EditText editName, editHeadline, editTelephone, editCity;
    private ImageView userPicture;
    /**
     * A fixed file in the app's private files directory; the crop step writes it, the upload step
     * reads it, and each new crop overwrites it.
     */
    private File croppedPicture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment's save and cancel items are added to the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (ToolbarActivity) getActivity();
        user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
        View rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        editName = (EditText) rootView.findViewById(R.id.editTextName);
        editHeadline = (EditText) rootView.findViewById(R.id.editTextHeadline);
        editTelephone = (EditText) rootView.findViewById(R.id.editTextTelephone);
        editCity = (EditText) rootView.findViewById(R.id.editTextCity);
        editName.setText(user.getName());
        editHeadline.setText(user.getHeadline());
        editTelephone.setText(user.getTelephone());
        editCity.setText(user.getCity());
        userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
        // An empty image string means no picture, so the loader is skipped and the layout's
        // default image stays.
        if (!user.getImage().equals(""))
            GlobalContents.getGlobalContents(mainActivity).getImageLoader(user.getImage(), userPicture);
        croppedPicture = new File(mainActivity.getFilesDir(), "temp_profile_picture.png");
        rootView.findViewById(R.id.actionChangePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                // Request code 9 marks the pick result, which onActivityResult turns into a crop.
                startActivityForResult(Intent.createChooser(pick, getString(R.string.intent_title_select_picture)), 9);
            }
        });
        mainActivity.getSupportActionBar().setTitle(R.string.Profile);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items the activity added, so only this menu's actions show.
        menu.clear();
        inflater.inflate(R.menu.edit_event, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                GlobalContents.dismissKeyboard(mainActivity);
                // A trimmed name shorter than two characters, such as " a ", is rejected before
                // any request is made.
                if (editName.getText().toString().trim().length() < 2) {
                    editName.setError(getString(R.string.errTextTooShort));
                    return true;
                }
                new SaveProfile();
                return true;
            case R.id.action_cancel:
                GlobalContents.dismissKeyboard(mainActivity);
                // Cancel leaves without touching the user, so the edited text is dropped.
                showProfile();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop ends the flow with nothing changed.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == 9 && data != null && data.getData() != null) {
            // The crop is fixed at 480 by 480 pixels and written to croppedPicture. The code-10
            // branch ignores the returned intent and reads that file instead.
            CropImageIntentBuilder cropImage = new CropImageIntentBuilder(480, 480, Uri.fromFile(croppedPicture));
            cropImage.setSourceImage(data.getData());
            startActivityForResult(cropImage.getIntent(mainActivity), 10);
        } else if (requestCode == 10) {
            // decodeFile yields null when the file is missing or is not an image; then nothing is
            // shown or uploaded.
            Bitmap picture = BitmapFactory.decodeFile(croppedPicture.getAbsolutePath());
            if (picture != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the bytes.
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
                userPicture.setImageBitmap(picture);
                new UploadPicture(png);
            }
        }
    }

    /**
     * Uploads the picture, then keeps its url as the user's image.
     */
    class UploadPicture extends Delegate {
        /**
         * False while waiting for the upload reply and true while waiting for the image edit that
         * follows, so one requestResults handles both steps in order.
         */
        private boolean uploaded = false;

        public UploadPicture(ByteArrayOutputStream png) {
            user.updatePicture(png, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            if (uploaded) {
                user.saveToBD(mainActivity);
                GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(user);
                SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
                return;
            }
            try {
                // The url is read from the first element of the reply's data array. A reply
                // without it ends in the error snackbar, with the user's image left as it was.
                user.setImage(result.getJSONArray("data").getJSONObject(0).getString("url"));
                uploaded = true;
                // The edit reuses this delegate, so its reply comes back here with uploaded set
                // and takes the branch above.
                user.edit(new String[]{"image"}, new DefAPI(this));
            } catch (JSONException | NoSuchFieldException | IllegalAccessException e) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    private void showProfile() {
        // Inside the event screen, the activity's own loader shows the profile; on any other
        // screen the fragment is swapped directly.
        if (mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).loadFragment(EventActivityDrawerFragment.FRAGMENT_PROFILE, false);
        } else {
            mainActivity.currentFragment = new ProfileFragment();
            // commitAllowingStateLoss does not throw after the activity has saved its state, so a
            // late reply can still switch screens.
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mainActivity.currentFragment).commitAllowingStateLoss();
        }
    }

    class SaveProfile extends Delegate {
        /**
         * Counts the replies seen so far; the outcome is decided only when it reaches the number
         * of changed fields.
         */
        private int counter = 0;
        private boolean failed = false;
        private final List<String> fieldList = new ArrayList<>();

        public SaveProfile() {
            // Each field is compared after trimming, so adding only spaces counts as no change.
            if (!user.getName().equals(editName.getText().toString().trim())) fieldList.add("name");
            if (!user.getHeadline().equals(editHeadline.getText().toString().trim())) fieldList.add("headline");
            if (!user.getTelephone().equals(editTelephone.getText().toString().trim())) fieldList.add("telephone");
            if (!user.getCity().equals(editCity.getText().toString().trim())) fieldList.add("city");

            // The user object takes all the new values before any request is sent.
            user.setName(editName.getText().toString().trim());
            user.setHeadline(editHeadline.getText().toString().trim());
            user.setTelephone(editTelephone.getText().toString().trim());
            user.setCity(editCity.getText().toString().trim());

            // With nothing changed, no request is made and the profile shows at once.
            if (fieldList.isEmpty()) {
                showProfile();
                return;
            }
            try {
                user.edit(fieldList.toArray(new String[fieldList.size()]), new DefAPI(this));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            counter++;
            if (!hasInternet || response.getStatusLine().getStatusCode() != 200)
                failed = true;
            // For example, with name and city changed, the first reply returns here and the second
            // goes on. One failed reply among them is enough to show the error instead of saving.
            if (counter < fieldList.size())
                return;
            if (failed) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                return;
            }
            // The user is stored locally and set as the signed-in user, so later reads of the
            // signed-in user see the new values.
            user.saveToBD(mainActivity);
            GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(user);
            SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
            showProfile();
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }
}
