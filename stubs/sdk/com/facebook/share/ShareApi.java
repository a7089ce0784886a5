// Stand-in for the Facebook SDK's ShareApi: a share succeeds while a Facebook account is signed in, else reports an error.
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

public final class ShareApi {

    private ShareApi() {
    }

    /**
     * content is ignored and nothing is posted. The callback runs before share returns, where the
     * SDK answers later.
     */
    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        if (AccessToken.getCurrentAccessToken() != null) {
            callback.onSuccess(new Sharer.Result());
        } else {
            callback.onError(new FacebookException("No Facebook account signed in"));
        }
    }
}
