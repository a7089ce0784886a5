/*
 * Runs a payment screen that charges a fixed amount for one item, either by card through the
 * Stripe SDK or through the PayPal SDK. The amount, the item's id and its display name come from
 * the launching Intent and are shown in the layout. The card path turns the typed card into a
 * Stripe token and hands it, with the stored session token, to ApiStripePayment. The PayPal path
 * opens PaymentActivity for a result; when it is approved, the payment id, creation time and the
 * item id read back from the payment are handed to ApiPaypalPayment. Both API objects get this
 * activity through their act field, and the two returnApiFrom methods close the screen with
 * RESULT_OK on success. PayPalService is started in onCreate, before any PayPal payment can be
 * opened, and stopped in onDestroy.
 */
package com.dalmenex.hereapp.strypepay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.api.ApiPaypalPayment;
import com.dalmenex.hereapp.api.ApiStripePayment;
import com.dalmenex.hereapp.apimodels.ApiResult;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.dalmenex.hereapp.utils.csConst;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.math.BigDecimal;

import org.json.JSONException;

public class StrypePayActivity extends Activity{

    /**
     * One static configuration for the production environment, shared by the started PayPalService
     * and every PaymentActivity launch, so both see the same environment and client id.
     */
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
            .clientId("YOUR_PAYPAL_CLIENT_ID");
    /**
     * Self-reference used by the anonymous listeners and callbacks, and handed to the API objects
     * through their act field.
     */
    public StrypePayActivity activity;
    EditText editCardNr;
    EditText editMonth;
    EditText editYear;
    EditText editCode;
    TextView  textCode;
    /**
     * Filled from the launching Intent's extras in onCreate; costo and pointagid fall back to 0
     * when the extra is missing.
     */
    double costo = 0;
    String nome = "";
    long pointagid = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strype_pay);
        this.activity = this;
        // The service has to be running before pagaPaypal opens PaymentActivity; onDestroy stops
        // it again.
        Intent intent = new Intent(this, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        startService(intent);

        this.costo = getIntent().getDoubleExtra("importo",0);
        this.pointagid = getIntent().getLongExtra("pointagid",0);
        this.nome = getIntent().getStringExtra("nome");
        TextView header  = (TextView)findViewById(R.id.pay_header);
        header.setText(this.nome);
        TextView textCosto  = (TextView)findViewById(R.id.textCosto);
        // The double is appended with Java's default formatting, so 12.5 shows as "Costo € 12.5"
        // and 10 shows as "Costo € 10.0".
        textCosto.setText("Costo \u20ac "+this.costo);
        editCardNr = (EditText) findViewById(R.id.editCardNr);
        editMonth = (EditText) findViewById(R.id.editMonth);
        editYear = (EditText) findViewById(R.id.editYear);
        editCode = (EditText) findViewById(R.id.editCode);
        Button buttonPaga = (Button) findViewById(R.id.buttonPaga);
        buttonPaga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paga();
            }
        });
        buttonPaga.setTypeface(CSUtil.getTypefaceFiraSansMedium(getApplicationContext()), Typeface.NORMAL);
        Button buttonPaypal = (Button) findViewById(R.id.buttonPaypal);
        buttonPaypal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagaPaypal();
            }
        });
        buttonPaypal.setTypeface(CSUtil.getTypefaceFiraSansMedium(getApplicationContext()), Typeface.NORMAL);
        textCode = (TextView) findViewById(R.id.textCode);
        textCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the CVC label only opens an explanatory dialog; it does not touch the
                // entered code.
                CSUtil.showAlertDialogSimple(activity, "CVC", getString(R.string.card_code_descri), "OK");
            }
        });
    }
    private void pagaPaypal() {
        // BigDecimal.valueOf goes through Double.toString, so 12.5 becomes exactly 12.5. The
        // description ends in "id:" plus pointagid (for example "id:42"), and onActivityResult
        // parses that text back out.
        PayPalPayment thingToBuy = new PayPalPayment(BigDecimal.valueOf(this.costo), "EUR",
                "Acquisto Servizio PointagService id:"+ this.pointagid,
                PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
        // The result arrives in onActivityResult under the same request code.
        startActivityForResult(intent, csConst.PAYPAL_REQUEST_CODE);
    }
    private void paga() {
        // An empty or non-numeric month or year makes Integer.parseInt throw NumberFormatException
        // before Stripe is called; it is shown as a card that is not recognised.
        try {
            // The card is built straight from the four fields, and only month and year are parsed
            // to int. Any further checks are left to Stripe.
            Card card = new Card(
                    editCardNr.getText().toString(),
                    Integer.parseInt(editMonth.getText().toString()),
                    Integer.parseInt(editYear.getText().toString()),
                    editCode.getText().toString());
            // The publishable key comes from string resources. An AuthenticationException from
            // this setup is only printed as a stack trace, and the user sees no message.
            Stripe stripe= new Stripe(getString(R.string.stripe_publishable));
            // Tokenising is asynchronous: paga returns at once, and the result arrives in
            // onSuccess or onError.
            stripe.createToken(
                    card,
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            // Send token to your server
                            Toast.makeText(getApplicationContext(), "Carta verificata", Toast.LENGTH_LONG).show();
                            // On success the server request carries the description, item id,
                            // amount and Stripe token id, plus the app session token read from
                            // MyAppSettings. The outcome comes back through act.
                            MyAppSettings sett = new MyAppSettings(activity.getApplicationContext());
                            ApiStripePayment stripePayment = new ApiStripePayment();
                            stripePayment.payment.description = StrypePayActivity.this.nome;
                            stripePayment.payment.pointagid = StrypePayActivity.this.pointagid;
                            stripePayment.payment.amount = StrypePayActivity.this.costo ;
                            stripePayment.payment.token = token.getId();
                            stripePayment.token = sett.get_token();
                            stripePayment.act = activity;
                            stripePayment.execute();
                        }
                        // A failed tokenisation only shows a toast. Nothing is sent to the server,
                        // and the form stays open so the user can try again.
                        public void onError(Exception error) {
                            // Show localized error message
                            Toast.makeText(getApplicationContext(),
                                    "Errore durante riconoscimento CC:\n\r"+error.getLocalizedMessage(),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
            );
        } catch (AuthenticationException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), "Errore durante riconoscimento CC:\n\r" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == csConst.PAYPAL_REQUEST_CODE) {
            switch (resultCode) {
                case  RESULT_OK:
                    PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                    if (confirm != null) {
                        try {
                            Log.i("paymentExample", confirm.toJSONObject().toString(4));
                            // Only an "approved" proof of payment is reported to the server. Any
                            // other state falls through silently.
                            if ( confirm.getProofOfPayment().getState().equals("approved") ){
                                String payDate = confirm.getProofOfPayment().getCreateTime();
                                String payId = confirm.getProofOfPayment().getPaymentId();
                                // The pointag id is read back from the payment description ("... id:<n>")
                                String perId = confirm.getPayment().toString();
                                // For a string form containing "id:42:", index1 points just past
                                // "id:", index2 finds the next ':', and s_id is "42". Extraction
                                // therefore needs a ':' after the number.
                                int index1 = perId.indexOf("id:") + 3;
                                int index2 = perId.indexOf(":",index1);
                                String s_id = perId.substring(index1,index2);
                                // Long.decode also accepts a "0x" prefix and reads a leading 0 as
                                // octal, so "42" gives 42 while "042" would give 34.
                                long id = Long.decode(s_id);
                                ApiPaypalPayment apiPaypalPayment = new ApiPaypalPayment();
                                apiPaypalPayment.act = activity;
                                apiPaypalPayment.payment.pointagId = id;
                                apiPaypalPayment.payment.payId = payId;
                                apiPaypalPayment.payment.payDate = payDate;
                                MyAppSettings sett = new MyAppSettings(activity.getApplicationContext());
                                apiPaypalPayment.token = sett.get_token();
                                apiPaypalPayment.execute();
                            }
                        } catch (JSONException e) {
                            // The catch covers the whole approved branch, so a JSONException from
                            // pretty-printing the confirmation also skips the server call.
                            Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                        }
                    }
                    break;
                // Cancelling or passing invalid extras only shows a toast. The activity stays
                // open, so the user can choose either payment method again.
                case RESULT_CANCELED:
                    Log.i("paymentExample", "The user canceled.");
                    Toast.makeText(activity,getString(R.string.payment_cancelled), Toast.LENGTH_SHORT).show();
                    break;
                case PaymentActivity.RESULT_EXTRAS_INVALID:
                    Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                    Toast.makeText(activity,getString(R.string.payment_invalid), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }
    @Override
    public void onBackPressed() {
        // Going back reports RESULT_CANCELED with an empty Intent to the caller.
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED,returnIntent);
        finish();
    }
    @Override
    public void onDestroy() {
        // Pairs with the startService call in onCreate.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }
    /**
     * The toast is posted to the main looper so that it shows whichever thread the API object
     * reports from. On success the caller gets RESULT_OK and the screen closes; on failure it
     * stays open for a retry.
     */
    public void returnApiFromStripePayment(ApiResult pRisposta){
        if (pRisposta.result){
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh .post(new Runnable() {
                public void run()
                {
                    Toast.makeText(StrypePayActivity.this.activity,"Pagamento effettuato con successo", Toast.LENGTH_LONG).show();
                }
            });
            Intent returnIntent = new Intent();
            setResult(RESULT_OK,returnIntent);
            finish();
        }else {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(StrypePayActivity.this.activity, "Pagamento NON effettuato, ritenta o anulla|", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Same handling as the Stripe result: a main-thread toast, then RESULT_OK and finish on
     * success, or a retry message while the screen stays open.
     */
    public void returnApiFromPaypalPayment(ApiResult pRisposta){
        if (pRisposta.result){
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh .post(new Runnable() {
                public void run()
                {
                    Toast.makeText(StrypePayActivity.this.activity,"Pagamento effettuato con successo", Toast.LENGTH_LONG).show();
                }
            });
            Intent returnIntent = new Intent();
            setResult(RESULT_OK,returnIntent);
            finish();
        }else {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(StrypePayActivity.this.activity, "Pagamento NON effettuato, ritenta o anulla|", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
