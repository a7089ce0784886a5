// Stand-in for PayPal's ProofOfPayment: state, creation time and id of a confirmed payment.
package com.paypal.android.sdk.payments;

public final class ProofOfPayment {

    private final String state;
    private final String createTime;
    private final String paymentId;

    ProofOfPayment(String state, String createTime, String paymentId) {
        this.state = state;
        this.createTime = createTime;
        this.paymentId = paymentId;
    }

    public String getState() {
        return state;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
