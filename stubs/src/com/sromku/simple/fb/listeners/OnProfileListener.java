// Stand-in for the simple-fb Facebook sign-in library (see SimpleFacebook): receives the profile.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public abstract class OnProfileListener {
    public abstract void onComplete(Profile profile);
}
