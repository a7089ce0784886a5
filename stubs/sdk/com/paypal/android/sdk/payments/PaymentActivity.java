// Stand-in for PayPal's payment screen: no one pays here, it finishes cancelled unless a test set it to approve.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static boolean testApprove;

    /** Test hook: true makes the screen approve the payment it is given; false (the default) cancel. */
    public static void setTestApprove(boolean approve) {
        testApprove = approve;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
        if (!testApprove) {
            setResult(RESULT_CANCELED);
        } else if (payment == null) {
            setResult(RESULT_EXTRAS_INVALID);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ProofOfPayment proof = new ProofOfPayment("approved", format.format(new Date()),
                    "PAY-" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(proof, payment));
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
