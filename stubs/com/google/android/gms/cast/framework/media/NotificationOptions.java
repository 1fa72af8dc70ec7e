// Stand-in for the Cast SDK's framework.media.NotificationOptions and its Builder (D3); the stand-in shows no notification.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    private final List<String> actions;
    private final int[] compatActionIndices;
    private final String targetActivityClassName;
    private final int smallIconDrawableResId;

    NotificationOptions(Builder builder) {
        actions = builder.actions;
        compatActionIndices = builder.compatActionIndices;
        targetActivityClassName = builder.targetActivityClassName;
        smallIconDrawableResId = builder.smallIconDrawableResId;
    }

    public static class Builder {
        private List<String> actions;
        private int[] compatActionIndices;
        private String targetActivityClassName;
        private int smallIconDrawableResId;

        /**
         * Checks nothing, unlike the SDK, whose setActions rejects more than five actions, more
         * than three compact indices or an index out of range.
         */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            this.actions = actions;
            this.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            this.targetActivityClassName = className;
            return this;
        }

        public Builder setSmallIconDrawableResId(int resId) {
            this.smallIconDrawableResId = resId;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
