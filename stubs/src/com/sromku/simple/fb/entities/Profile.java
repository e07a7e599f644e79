// Stand-in for the simple-fb Facebook sign-in library (see SimpleFacebook): the signed-in profile.
package com.sromku.simple.fb.entities;

public class Profile {
    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
