// Stand-in for the Facebook SDK's ShareLinkContent: the link, title, image and description to share, set through its Builder.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

    public static final class Builder {

        private Uri contentUrl;
        private String contentTitle;
        private Uri imageUrl;
        private String contentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }

    /**
     * Kept with no getters, so nothing can read them back, unlike the SDK class, which exposes
     * them.
     */
    private final Uri contentUrl;
    private final String contentTitle;
    private final Uri imageUrl;
    private final String contentDescription;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
        contentTitle = builder.contentTitle;
        imageUrl = builder.imageUrl;
        contentDescription = builder.contentDescription;
    }
}
