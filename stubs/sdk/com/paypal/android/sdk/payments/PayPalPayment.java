// Stand-in for PayPal's PayPalPayment: amount, currency, description and intent of a payment, passed in intents.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Holds only four fields; the amount crosses a Parcel as its BigDecimal string, so
 * createFromParcel must read the fields in writeToParcel's order.
 */
public final class PayPalPayment implements Parcelable {

    public static final String PAYMENT_INTENT_SALE = "sale";

    final BigDecimal amount;
    final String currency;
    final String description;
    final String intent;

    public PayPalPayment(BigDecimal amount, String currency, String description, String intent) {
        this.amount = amount;
        this.currency = currency;
        this.description = description;
        this.intent = intent;
    }

    /** The description comes first and a ':' follows it at once: "<description>: <amount> <currency> (<intent>)". */
    @Override
    public String toString() {
        return description + ": " + amount.toPlainString() + " " + currency + " (" + intent + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(amount.toString());
        out.writeString(currency);
        out.writeString(description);
        out.writeString(intent);
    }

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override
        public PayPalPayment createFromParcel(Parcel in) {
            return new PayPalPayment(new BigDecimal(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };
}
