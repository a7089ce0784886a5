// Stand-in for PayPal's PaymentConfirmation: the proof of a payment and the payment itself, passed in intents.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcels the proof's state, time and id as strings, then the payment's fields in PayPalPayment's
 * own order, so createFromParcel must read them back the same way; toJSONObject nests them as
 * response and payment objects.
 */
public final class PaymentConfirmation implements Parcelable {

    private final ProofOfPayment proofOfPayment;
    private final PayPalPayment payment;

    PaymentConfirmation(ProofOfPayment proofOfPayment, PayPalPayment payment) {
        this.proofOfPayment = proofOfPayment;
        this.payment = payment;
    }

    public ProofOfPayment getProofOfPayment() {
        return proofOfPayment;
    }

    public PayPalPayment getPayment() {
        return payment;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("state", proofOfPayment.getState());
        response.put("create_time", proofOfPayment.getCreateTime());
        response.put("id", proofOfPayment.getPaymentId());
        JSONObject paid = new JSONObject();
        paid.put("amount", payment.amount.toPlainString());
        paid.put("currency_code", payment.currency);
        paid.put("short_description", payment.description);
        paid.put("intent", payment.intent);
        JSONObject json = new JSONObject();
        json.put("response", response);
        json.put("payment", paid);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(proofOfPayment.getState());
        out.writeString(proofOfPayment.getCreateTime());
        out.writeString(proofOfPayment.getPaymentId());
        payment.writeToParcel(out, flags);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            ProofOfPayment proof = new ProofOfPayment(in.readString(), in.readString(), in.readString());
            return new PaymentConfirmation(proof, PayPalPayment.CREATOR.createFromParcel(in));
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
