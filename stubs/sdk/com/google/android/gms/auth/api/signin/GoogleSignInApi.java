// Stand-in for Play services' GoogleSignInApi: starts the stand-in sign-in screen and reads its answer.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    /** Success only when the answer carries an account (data is null when the screen was cancelled). */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = null;
        if (data != null && data.hasExtra(SignInHubActivity.EXTRA_ID)) {
            account = new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID),
                    data.getStringExtra(SignInHubActivity.EXTRA_EMAIL),
                    data.getStringExtra(SignInHubActivity.EXTRA_NAME));
        }
        return new GoogleSignInResult(account);
    }
}
