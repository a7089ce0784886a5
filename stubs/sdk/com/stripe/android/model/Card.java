// Stand-in for Stripe's Card: the card details typed in the payment screen.
package com.stripe.android.model;

public final class Card {

    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    /**
     * Only stores the values; Stripe's Card also offers validation methods.
     */
    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }
}
