// Stand-in for the simple-fb Facebook sign-in library, which no registry serves. Facebook's
// sign-in service isn't rebuilt: login succeeds with the access token, and getProfile gives the
// profile id, that the JVM system properties "facebook.accessToken" and "facebook.profileId" name.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

public class SimpleFacebook {
    private static SimpleFacebook instance;
    private final Session session = new Session();

    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
    }

    public static SimpleFacebook getInstance(Activity activity) {
        return getInstance();
    }

    public static synchronized SimpleFacebook getInstance() {
        if (instance == null)
            instance = new SimpleFacebook();
        return instance;
    }

    public void login(OnLoginListener listener) {
        String token = System.getProperty("facebook.accessToken");
        if (token == null || token.isEmpty()) {
            listener.onFail("no Facebook account on this device");
        } else {
            session.accessToken = token;
            listener.onLogin();
        }
    }

    public void getProfile(OnProfileListener listener) {
        listener.onComplete(new Profile(System.getProperty("facebook.profileId", "")));
    }

    public Session getSession() {
        return session;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Session {
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }

        public void closeAndClearTokenInformation() {
            accessToken = null;
        }
    }
}
