// Stand-in for Stripe's Token: the id of a card token.
package com.stripe.android.model;

public final class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
