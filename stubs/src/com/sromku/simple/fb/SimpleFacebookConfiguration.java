// Stand-in for the simple-fb Facebook sign-in library (see SimpleFacebook): the configuration the
// callers build, which the stand-in doesn't need.
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

    public static class Builder {
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration();
        }
    }
}
