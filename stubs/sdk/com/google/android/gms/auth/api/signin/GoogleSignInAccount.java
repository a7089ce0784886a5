// Stand-in for Play services' GoogleSignInAccount: id, email and name of a signed-in Google account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
