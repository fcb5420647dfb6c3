// Stand-in for the FN ad SDK's configuration (com.fn.sdk, a vendor library not served).
package com.fn.sdk.config;

public class FnConfig {
    public final String appId;
    public final boolean test;
    public final boolean debug;

    private FnConfig(Builder b) {
        appId = b.appId;
        test = b.test;
        debug = b.debug;
    }

    public static class Builder {
        private String appId;
        private boolean test;
        private boolean debug;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder test(boolean test) {
            this.test = test;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public FnConfig build() {
            return new FnConfig(this);
        }
    }
}
