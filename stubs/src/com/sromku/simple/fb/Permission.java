// Stand-in for the simple-fb Facebook sign-in library (see SimpleFacebook): the permissions asked for.
package com.sromku.simple.fb;

public enum Permission {
    EMAIL;

    public enum Type {
    }
}
