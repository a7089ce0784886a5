// Stand-in for Stripe's Stripe client: no card is charged here, createToken answers an error unless a test set it to approve.
package com.stripe.android;

import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    private static boolean testApprove;

    /** Test hook: true makes createToken answer a new token; false (the default) an error. */
    public static void setTestApprove(boolean approve) {
        testApprove = approve;
    }

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || !publishableKey.startsWith("pk_")) {
            throw new AuthenticationException("Not a publishable key: " + publishableKey);
        }
    }

    public void createToken(Card card, TokenCallback callback) {
        if (testApprove) {
            // Answered synchronously inside createToken, where Stripe calls back later, after a
            // network request.
            callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
        } else {
            callback.onError(new Exception("Card not verified: no payment service here"));
        }
    }
}
