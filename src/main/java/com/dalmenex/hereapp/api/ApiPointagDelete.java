/*
 * Sends a POST for one pointag id to the web API's Pointag endpoint on a background thread and
 * hands the parsed reply to MainActivity. The caller sets act, token and pointagid before execute.
 * The id goes in the query string, the token's fields go in headers, and nothing is written to the
 * body. A 200 reply replaces risposta, while failures show a toast and set errore. onPostExecute
 * passes risposta to returnApiPointagDelete.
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
import com.dalmenex.hereapp.apimodels.PointagDeleteResult;
import com.dalmenex.hereapp.apimodels.Token;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ApiPointagDelete  extends AsyncTask<String, Void, Void> {

    public MainActivity act;

    public Token token;

    /**
     * Sent in the query string, e.g. 42 gives Pointag?value=42&value2=false.
     */
    public long pointagid;

    /**
     * Starts as an empty result so the callback always receives an object.
     */
    private PointagDeleteResult risposta= new PointagDeleteResult();

    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * Set on failure, but onPostExecute passes only risposta, so the flag doesn't reach the
     * activity.
     */
    boolean errore=false;

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        act.returnApiPointagDelete(risposta);
    }

    @Override
    protected Void doInBackground(String... parametri) {

        try {

            // Execute arguments are ignored; every value comes from the fields.
            String indirizzo = act.getResources().getString(R.string.web_api_address) + "Pointag?value=" + pointagid + "&value2=false";
            URL url = new URL(indirizzo);

            Gson gson = new Gson();

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("happ_tkn",token.token);
            conn.setRequestProperty("happ_tkn_rfr",token.tokenrefresh);
            conn.setRequestProperty("happ_tkn_xpr", token.expiration);
            conn.setRequestProperty("happ_ml", token.email);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }

            // Output is enabled, but nothing is written to the output stream before
            // getResponseCode sends the request.
            conn.setDoOutput(true);

            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);


            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                String risultato = "";
                Scanner myscanner = new Scanner(conn.getInputStream());
                while (myscanner.hasNextLine()) {
                    risultato += myscanner.nextLine();
                }
                // Gson yields null for an empty body; the next line keeps risposta non-null.
                risposta = gson.fromJson(Html.fromHtml(risultato).toString(), PointagDeleteResult.class);
                if (risposta == null) risposta = new PointagDeleteResult();
                myscanner.close();
                conn.disconnect();
            }

        } catch (final MalformedURLException ex) {

            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore=true;
                }
            });

        } catch (final IOException ex) {
            // MalformedURLException, a subclass of IOException, is caught first; for IOException
            // errore is set at once and again on the main thread.
            errore=true;
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore=true;
                }
            });
        } catch (final Exception ex) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore=true;
                }
            });
        }

        return null;
    }


}
