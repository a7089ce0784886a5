// Stand-in for Google+ PlusShare: its Builder makes a plain ACTION_SEND intent from what was set.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    private PlusShare() {
    }

    public static class Builder {

        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence text;
        private Uri contentUrl;

        public Builder(Context context) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder addStream(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            contentUrl = url;
            return this;
        }

        /** The text, with the content URL on a line of its own after it. */
        public Intent getIntent() {
            String shared = text == null ? "" : text.toString();
            if (contentUrl != null) {
                shared += "\n" + contentUrl;
            }
            intent.putExtra(Intent.EXTRA_TEXT, shared);
            return intent;
        }
    }
}
