// Stand-in for the Facebook SDK's LoginManager: a login answers at once, with the account a test has signed in, else cancelled.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test hook: the Facebook account signed in; null = signed out (the default). */
    public static void setTestAccount(String userId) {
        AccessToken.setCurrentAccessToken(userId == null ? null : new AccessToken("token-" + userId, userId));
    }

    /** Only the last callback registered is answered. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored; the SDK registers the callback through it.
        this.callback = callback;
    }

    /**
     * activity and permissions are ignored and no login screen opens. With no callback registered,
     * nothing happens.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        if (callback == null) {
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
