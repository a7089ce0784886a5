/*
 * Asks the PriceCalculator endpoint for prices computed from two caller-supplied values and passes
 * the parsed PriceListResult to MainActivity on the UI thread. execute() must get at least two
 * strings: the first becomes value1 and the second value2 in the query. token and act must be set
 * beforehand. Errors reach the user as a toast with the exception message, while risposta keeps
 * whatever it held.
 */
package com.dalmenex.hereapp.api;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.apimodels.PriceListResult;
import com.dalmenex.hereapp.apimodels.Token;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class ApiPriceList extends AsyncTask<String, Void, Void> {
    private static final String USER_AGENT = "Mozilla/5.0";
    public Token token;
    public MainActivity act;
    /**
     * Created up front so returnApiPriceList receives a non-null object even when the request
     * fails or the status is not 200.
     */
    private PriceListResult risposta = new PriceListResult();
    boolean errore = false;

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        act.returnApiPriceList(risposta);
    }

    @Override
    protected Void doInBackground(String... p) {
        try {
            // p[0] and p[1] are URL-encoded as UTF-8; with fewer than two arguments p[1] throws
            // ArrayIndexOutOfBoundsException, which the last catch shows as a toast.
            String urlSP = act.getResources().getString(R.string.web_api_address) + "PriceCalculator?value1=" + URLEncoder.encode(p[0], "UTF-8") + "&value2=" + URLEncoder.encode(p[1], "UTF-8");
            URL url = new URL(urlSP);
            Gson gson = new Gson();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);

            conn.setRequestProperty("Content-Type", "application/json");

            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // The same four token headers as the other authenticated calls; a null token throws
            // NullPointerException here, also ending in the toast.
            conn.setRequestProperty("happ_tkn", this.token.token);
            conn.setRequestProperty("happ_tkn_rfr", this.token.tokenrefresh);
            conn.setRequestProperty("happ_tkn_xpr", this.token.expiration);
            conn.setRequestProperty("happ_ml", this.token.email);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }
            // No request body for this GET, so getResponseCode alone sends the request.
            conn.setDoOutput(false);
            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String str = "";
                Scanner RespScan = new Scanner(conn.getInputStream());
                while (RespScan.hasNextLine())
                    str += RespScan.nextLine();
                // The raw body is logged before Html.fromHtml strips markup and decodes entities.
                Log.i("DEBUGHEREAPP", "PriceCalculator: >> " + str);
                // Gson returns null for an empty body; the next line swaps in an empty
                // PriceListResult so the callback never gets null.
                risposta = gson.fromJson(Html.fromHtml(str).toString(), PriceListResult.class);
                if (risposta == null) risposta = new PriceListResult();
                RespScan.close();
                conn.disconnect();

            }
        } catch (final MalformedURLException ex) {
            // Toasts need the main thread, so the message is posted to the main looper;
            // onPostExecute still runs afterwards with the unchanged risposta.
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore = true;
                }
            });
        } catch (final IOException ex) {
            errore = true;
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore = true;
                }
            });
        } catch (final Exception ex) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore = true;
                }
            });
        }
        return null;
    }
}
