/*
 * Fetches the category list for a country from the web API on a background thread and hands it to
 * MainActivity. The caller sets act, then executes with the country code as the first argument.
 * doInBackground sends a GET with the saved token's fields as headers and parses a 200 reply into
 * risposta. onPostExecute then passes risposta to returnApiFromCategory on the main thread. Errors
 * show a toast and leave risposta as it was.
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
import com.dalmenex.hereapp.apimodels.CategoryResult;
import com.dalmenex.hereapp.utils.MyAppSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ApiCategory extends AsyncTask<String, Void, Void> {

    /**
     * Must be set before execute; it supplies the API address, the settings context and the result
     * callback.
     */
    public MainActivity act;

    /**
     * Starts as an empty result, so the callback gets a non-null object when the request fails or
     * the status isn't 200.
     */
    public CategoryResult risposta= new CategoryResult();

    private static final String USER_AGENT = "Mozilla/5.0";


    @Override
    protected Void doInBackground(String... parametri) {

        try {

            MyAppSettings settings = new MyAppSettings(act.getApplicationContext());

            // The first execute argument is appended unencoded, e.g. "IT" gives the API address
            // followed by Category?pCountry=IT; with no arguments, parametri[0] throws and the
            // generic catch shows a toast.
            String indirizzo = act.getResources().getString(R.string.web_api_address) + "Category?pCountry=" + parametri[0] ;
            URL url = new URL(indirizzo);

            Gson gson = new Gson();

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");

            // Each of the four headers reads one field of the token stored in settings.
            conn.setRequestProperty("happ_tkn",settings.get_token().token);
            conn.setRequestProperty("happ_tkn_rfr",settings.get_token().tokenrefresh);
            conn.setRequestProperty("happ_tkn_xpr", settings.get_token().expiration);
            conn.setRequestProperty("happ_ml", settings.get_token().email);

            // On versions newer than HONEYCOMB_MR2, the request asks the server to close the
            // connection after replying instead of keeping it open.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }

            conn.setDoOutput(false);

            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);


            // Any other status keeps the default empty risposta.
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                String risultato = "";
                // Lines are joined without newlines, which JSON parsing doesn't depend on between
                // tokens.
                Scanner myscanner = new Scanner(conn.getInputStream());
                while (myscanner.hasNextLine()) {
                    risultato += myscanner.nextLine();
                }
                // Html.fromHtml turns HTML entities and tags in the body into plain text before
                // Gson parses it; Gson returns null for an empty body, hence the fallback below.
                risposta = gson.fromJson(Html.fromHtml(risultato).toString(), CategoryResult.class);
                if (risposta == null) risposta = new CategoryResult();
                myscanner.close();
                conn.disconnect();
            }

        } catch (final MalformedURLException ex) {

            // MalformedURLException is a subclass of IOException, so its catch must come first; a
            // toast needs the main thread, so it is posted to the main looper.
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        } catch (final IOException ex) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (final Exception ex) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread after doInBackground, with either the parsed result or the
        // default.
        act.returnApiFromCategory(this.risposta);
    }
}
