/*
 * Fetches the pointag list from the web API on a background thread and hands it to MainActivity.
 * The caller sets act and token, and optionally tiporicerca, before execute. doInBackground sends
 * a GET to the Pointag endpoint with the token's fields as headers and parses a 200 reply into
 * risposta. onPostExecute returns risposta and tiporicerca to returnApiPointagGet. Failures show a
 * toast and set errore.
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
import com.dalmenex.hereapp.apimodels.PointagListResult;
import com.dalmenex.hereapp.apimodels.Token;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ApiPointagGet  extends AsyncTask<String, Void, Void> {

    public MainActivity act;

    public Token token;

    /**
     * Not sent to the server; it is passed back to the callback unchanged, and stays -1 when the
     * caller doesn't set it.
     */
    public int tiporicerca=-1;

    /**
     * Empty by default so a failed request still delivers a non-null list result.
     */
    private PointagListResult risposta= new PointagListResult();

    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * Set on failure but never passed to the callback, which then sees the default risposta.
     */
    boolean errore=false;

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        act.returnApiPointagGet(risposta, tiporicerca);
    }

    @Override
    protected Void doInBackground(String... parametri) {

        try {

            // Execute arguments are ignored, and the address has no query string.
            String indirizzo = act.getResources().getString(R.string.web_api_address) + "Pointag" ;

            URL url = new URL(indirizzo);

            Gson gson = new Gson();

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // A null token makes these lines throw, and the generic catch then shows a toast.
            conn.setRequestProperty("happ_tkn",token.token);
            conn.setRequestProperty("happ_tkn_rfr",token.tokenrefresh);
            conn.setRequestProperty("happ_tkn_xpr", token.expiration);
            conn.setRequestProperty("happ_ml", token.email);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }

            // There is no request body; the GET is sent when getResponseCode runs.
            conn.setDoOutput(false);

            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);


            // Other statuses leave risposta empty.
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                String risultato = "";
                Scanner myscanner = new Scanner(conn.getInputStream());
                while (myscanner.hasNextLine()) {
                    risultato += myscanner.nextLine();
                }
                // Html.fromHtml decodes entities in the body before Gson parses it; an empty body
                // makes Gson return null, which the next line replaces.
                risposta = gson.fromJson(Html.fromHtml(risultato).toString(), PointagListResult.class);
                if (risposta == null) risposta = new PointagListResult();
                myscanner.close();
                conn.disconnect();
            }

        } catch (final MalformedURLException ex) {

            // A toast must be shown on the main thread, hence posting to the main looper.
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore=true;
                }
            });

        } catch (final IOException ex) {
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
