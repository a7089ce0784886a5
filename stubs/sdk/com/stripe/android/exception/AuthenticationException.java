// Stand-in for Stripe's AuthenticationException: the key given to Stripe is not a publishable key.
package com.stripe.android.exception;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
