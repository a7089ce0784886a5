// Stand-in for Play services' Google sign-in screen: answers at once with the account a test has set, else cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    static final String EXTRA_ID = "googleSignInAccountId";
    static final String EXTRA_EMAIL = "googleSignInAccountEmail";
    static final String EXTRA_NAME = "googleSignInAccountName";

    private static String accountId;
    private static String accountEmail;
    private static String accountName;

    /** Test hook: the Google account signed in on the device; a null id = none (the default). */
    public static void setTestAccount(String id, String email, String name) {
        accountId = id;
        accountEmail = email;
        accountName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (accountId != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_ID, accountId);
            data.putExtra(EXTRA_EMAIL, accountEmail);
            data.putExtra(EXTRA_NAME, accountName);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
