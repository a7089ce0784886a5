// Stand-in for the Facebook SDK's LoginButton: a plain "Facebook" button whose callback goes to LoginManager.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private String[] readPermissions;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No click listener is set, so tapping it starts no login, unlike the SDK's button.
        setText("Facebook");
    }

    public void setReadPermissions(String... permissions) {
        // Stored but never passed to any login.
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}
