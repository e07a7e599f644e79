/*
 * Exercises sign-in, sign-up, token and OAuth sign-in and the forgotten-password link from
 * SignInActivity. Each case is judged by its visible effects: the user GlobalContents holds, the
 * activity's result code and finishing, field errors, toasts, the server's action log and device
 * records, and the intents the screen starts. Each test starts a fresh activity with the
 * AppTestCase helpers, and the token property is cleared after every test.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs A5-A9: signing in and up, with e-mail, Facebook and LinkedIn, and a forgotten password. */
public class AccountJobsTest extends AppTestCase {

    /**
     * The token property is set only by a7; clearing it here keeps it from reaching the tests that
     * run after it.
     */
    @After
    public void forgetFacebook() {
        System.clearProperty("facebook.accessToken");
    }

    private Person user() {
        return GlobalContents.getGlobalContents(app).getAuthenticatedUser();
    }

    /**
     * Opens the sign-in dialog, fills both fields, confirms and settles. The dialog is returned so
     * that tests can read its field errors or check that it still shows.
     */
    private AlertDialog signInDialog(SignInActivity activity, String email, String password) {
        activity.findViewById(R.id.buttonSignIn).performClick();
        AlertDialog dialog = dialog();
        type(dialog, R.id.editEmail, email);
        type(dialog, R.id.editPassword, password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return dialog;
    }

    @Test
    public void a5_signInKeepsTheUserWithTokenAndBindsTheDevice() {
        SignInActivity activity = start(SignInActivity.class);
        signInDialog(activity, "ana@example.com", "ana12345");
        assertEquals(ANA, user().getMemberID());
        assertTrue(user().getTokenID().startsWith("token-1-"));
        assertEquals(106, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Polled rather than asserted, since the device record may not exist yet when the screen
        // finishes.
        await(() -> server.deviceOf(ANA) != null);
    }

    @Test
    public void a5_shortFieldsAreRefusedBeforeAnyRequest() {
        SignInActivity activity = start(SignInActivity.class);
        // These values are chosen to fail the e-mail and length checks; the last assertion shows
        // that no sign-in action reached the server.
        AlertDialog dialog = signInDialog(activity, "a@b", "12");
        assertEquals(activity.getString(R.string.errEmailInvalid), ((android.widget.EditText) dialog.findViewById(R.id.editEmail)).getError());
        assertEquals(activity.getString(R.string.errTextTooShort), ((android.widget.EditText) dialog.findViewById(R.id.editPassword)).getError());
        assertTrue(server.log.stream().noneMatch("person.signIn"::equals));
    }

    @Test
    public void a6_signUpCreatesTheAccountAndRefusesATakenEmail() {
        SignInActivity activity = start(SignInActivity.class);
        activity.findViewById(R.id.buttonSignUp).performClick();
        AlertDialog dialog = dialog();
        type(dialog, R.id.editName, "Eva Ramos");
        // The first attempt uses an e-mail that the seeded member already has, so the sign-up is
        // refused and nobody is signed in.
        type(dialog, R.id.editEmail, "ana@example.com");
        type(dialog, R.id.editPassword, "eva12345");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.toastEmailAlreadyExists), ShadowToast.getTextOfLatestToast());
        assertNull(user());

        // The same dialog is used again, so only the e-mail changes before the retry.
        type(dialog, R.id.editEmail, "eva@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Eva Ramos", user().getName());
        assertEquals(106, shadowOf(activity).getResultCode());
    }

    @Test
    public void a7_facebookSignInFindsTheLinkedPerson() {
        // The access token is given as a system property before the activity starts; the server is
        // expected to link it to CARLA.
        System.setProperty("facebook.accessToken", "fb-token-carla");
        SignInActivity activity = start(SignInActivity.class);
        activity.findViewById(R.id.buttonFacebook).performClick();
        settle();
        assertEquals(CARLA, user().getMemberID());
        assertEquals(106, shadowOf(activity).getResultCode());
    }

    @Test
    public void a8_linkedInSignInGoesThroughTheOAuthStepsToTheServer() throws Exception {
        // setup brings the activity up to resumed; it is expected to start the authorization page
        // soon after, so the test polls for that.
        ActivityController<SignInWithLinkedInActivity> controller = Robolectric.buildActivity(SignInWithLinkedInActivity.class).setup();
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Uri authorize = shadowOf(controller.get()).getNextStartedActivity().getData();
        // The browser's part: the person allows the access and LinkedIn sends them back.
        HttpURLConnection connection = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        // Redirects are not followed, so the Location header holds the callback URI rather than
        // the content it points to.
        connection.setInstanceFollowRedirects(false);
        Uri callback = Uri.parse(connection.getHeaderField("Location"));
        // Only scheme, host and path are compared, so the query may carry anything.
        assertEquals("inevent://linkedin/signin", callback.getScheme() + "://" + callback.getHost() + callback.getPath());

        // The callback is delivered as a new intent to the running activity, as a browser handing
        // control back to the app would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        await(() -> controller.get().isFinishing());
        assertEquals(ANA, user().getMemberID());
    }

    @Test
    public void a9_forgottenPasswordOpensTheResetPage() {
        SignInActivity activity = start(SignInActivity.class);
        // A wrong password must leave no user and keep the dialog open, so the forgot-password
        // link in that same dialog can be touched next.
        AlertDialog dialog = signInDialog(activity, "ana@example.com", "wrong-password");
        assertNull(user());
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.toastEmailPasswordIncorrect), ShadowToast.getTextOfLatestToast());
        touch(dialog.findViewById(R.id.textForgotPassword));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/forgot.php", browser.getDataString());
    }
}
