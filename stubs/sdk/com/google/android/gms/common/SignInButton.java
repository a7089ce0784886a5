// Stand-in for Play services' SignInButton: a plain button for Google sign-in, usable in layouts.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {

    public static final int SIZE_STANDARD = 0;

    private int size = SIZE_STANDARD;
    private Scope[] scopes;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Google");
    }

    public void setSize(int size) {
        // Only stored here, so the button's look never changes; the Play services SignInButton
        // restyles itself for the size it is given.
        this.size = size;
    }

    public void setScopes(Scope[] scopes) {
        this.scopes = scopes;
    }
}
