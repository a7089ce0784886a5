/*
 * Submits a payment description to the web API's PayPal endpoint on a background thread and
 * reports the server's answer to StrypePayActivity. The caller sets act and token and fills
 * payment before execute. payment is sent as a JSON POST body with the token's fields as headers.
 * A 200 reply is parsed into risposta, and onPostExecute passes it to returnApiFromPaypalPayment.
 * Failures only clear risposta.result and show no toast.
 */
package com.dalmenex.hereapp.api;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.apimodels.ApiResult;
import com.dalmenex.hereapp.apimodels.PaypalPaymentDesc;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.strypepay.StrypePayActivity;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ApiPaypalPayment extends AsyncTask<String, Void, Void> {

    public StrypePayActivity act;

    /**
     * Required before execute: a null token makes the header lines throw, and the generic catch
     * turns that into result false.
     */
    public Token token;

    ApiResult risposta= new ApiResult();
    /**
     * Created in advance so the caller can fill its fields before execute; Gson serializes it as
     * the request body.
     */
    public PaypalPaymentDesc payment=new PaypalPaymentDesc();

    private static final String USER_AGENT = "Mozilla/5.0";

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        act.returnApiFromPaypalPayment(risposta);
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {

            String indirizzo = act.getResources().getString(R.string.web_api_address) + "PayPal";
            URL url = new URL(indirizzo);

            Gson gson = new Gson();


            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("happ_tkn",token.token);
            conn.setRequestProperty("happ_tkn_rfr",token.tokenrefresh);
            conn.setRequestProperty("happ_tkn_xpr",token.expiration);
            conn.setRequestProperty("happ_ml",token.email);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }

            conn.setDoOutput(true);

            String serialized = gson.toJson(payment);
            // The full serialized payment is written to the log before it is sent.
            Log.i("POST", serialized);
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(serialized);
            out.close();

            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);


            // Other statuses leave risposta at its default.
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                String risultato = "";
                Scanner myscanner = new Scanner(conn.getInputStream());
                while (myscanner.hasNextLine()) {
                    risultato += myscanner.nextLine();
                }
                // Gson gives null for an empty body, so the next line restores a default.
                risposta = gson.fromJson(Html.fromHtml(risultato).toString(), ApiResult.class);
                if (risposta == null) risposta = new ApiResult();
                myscanner.close();
                conn.disconnect();
            }

        } catch (final MalformedURLException ex) {
            // MalformedURLException must come before its superclass IOException; every branch has
            // the same effect.
            risposta.result = false;

        } catch (final IOException ex) {
            risposta.result = false;
        } catch (final Exception ex) {
            risposta.result = false;
        }

        return null;
    }
}
