/*
 * Posts a StripePaymentDesc as JSON to the StripePay endpoint and returns the server's ApiResult
 * to StrypePayActivity on the UI thread. The caller sets token, act and payment before execute().
 * payment starts as an empty StripePaymentDesc, so it must be filled or replaced first. Any
 * exception only sets risposta.result to false, and the callback runs in every case.
 */
package com.dalmenex.hereapp.api;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.apimodels.ApiResult;
import com.dalmenex.hereapp.apimodels.StripePaymentDesc;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.strypepay.StrypePayActivity;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ApiStripePayment extends AsyncTask<String, Void, Void> {

    private static final String USER_AGENT = "Mozilla/5.0";
    public Token token;
    public StrypePayActivity act;
    /**
     * Never null: it starts as a new ApiResult and a null parse is replaced, so the callback can
     * always read result.
     */
    ApiResult risposta = new ApiResult();
    public StripePaymentDesc payment = new StripePaymentDesc();

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        act.returnApiFromStripePayment(risposta);
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            // The endpoint is the configured base address plus "StripePay"; act supplies the
            // resources, so it must be set before execute().
            String urlSP = act.getResources().getString(R.string.web_api_address) + "StripePay";
            URL url = new URL(urlSP);
            Gson gson = new Gson();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("happ_tkn", this.token.token);
            conn.setRequestProperty("happ_tkn_rfr", this.token.tokenrefresh);
            conn.setRequestProperty("happ_tkn_xpr", this.token.expiration);
            conn.setRequestProperty("happ_ml", this.token.email);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }
            conn.setDoOutput(true);
            // The payment object is logged in full as JSON and then written unchanged as the
            // request body.
            String urlParameters = gson.toJson(payment);
            Log.i("POST", urlParameters);

            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // Send request
            out.print(urlParameters);
            // Closing the writer flushes the body; getResponseCode then sends the request and
            // waits for the status.
            out.close();
            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String str = "";
                Scanner RespScan = new Scanner(conn.getInputStream());
                while (RespScan.hasNextLine())
                    str += RespScan.nextLine();
                // Lines are joined, HTML is stripped, then parsed; a non-200 status skips this and
                // leaves the initial ApiResult in place.
                risposta = gson.fromJson(Html.fromHtml(str).toString(), ApiResult.class);
                if (risposta == null) risposta = new ApiResult();
                RespScan.close();
                conn.disconnect();

            }
        } catch (MalformedURLException ex) {
            // Failure only sets result false on the current risposta; nothing is shown here, so
            // the activity decides how to report it.
            risposta.result = false;
        } catch (IOException ex) {
            risposta.result = false;
        } catch (Exception ex) {
            risposta.result = false;
        }
        return null;
    }
}
