// Stand-in for Play services' GoogleSignInOptions: the scopes a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only scopes: the default holds profile, requestEmail adds email, build copies the list.
 */
public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();

    public static final class Builder {

        private final List<Scope> scopes = new ArrayList<>();

        private Builder() {
            scopes.add(new Scope("profile"));
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
        }

        public Builder requestEmail() {
            scopes.add(new Scope("email"));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }

    private final List<Scope> scopes;

    private GoogleSignInOptions(List<Scope> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }
}
