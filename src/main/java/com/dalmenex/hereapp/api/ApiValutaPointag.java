/*
 * Posts a ValutazionePointag rating as JSON to the ValutaPointag endpoint and returns the parsed
 * ValutazionePointagResult to whichever activity launched it. Either act or mapact must be set.
 * act wins when both are set, and every context lookup falls back to mapact only when act is null.
 * Token headers are read from MyAppSettings rather than from a caller-supplied token. risposta
 * stays null unless a 200 reply with a body is parsed, so both callbacks must handle null.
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
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.apimodels.ValutazionePointagResult;
import com.dalmenex.hereapp.models.ValutazionePointag;
import com.dalmenex.hereapp.perdemo.PerDemoMapsActivity;
import com.dalmenex.hereapp.utils.MyAppSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class ApiValutaPointag extends AsyncTask<String, Void, Void> {
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * Starts empty; the caller fills or replaces it before execute(), and it is serialized as the
     * request body.
     */
    public ValutazionePointag valutazione = new ValutazionePointag();
    public MainActivity act;
    public PerDemoMapsActivity mapact;
    boolean errore = false;

    /**
     * Null until a 200 reply with a non-empty body is parsed; Gson returns null for an empty body
     * and no default object is substituted here.
     */
    public ValutazionePointagResult risposta;

    Token token = new Token();

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // act is tried first, then mapact; if neither is set no callback runs.
        if(act!=null) act.returnApiFromValutaPointag(risposta);
        else if(mapact!=null) mapact.returnApiFromValutaPointag(risposta);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Settings come from the application context of whichever activity is present; with
            // both null this throws NullPointerException before any request is made.
            MyAppSettings set = new MyAppSettings((act==null)?mapact.getApplicationContext():act.getApplicationContext());

            String urlSP = (((act==null)?mapact.getApplicationContext():act.getApplicationContext()).getResources().getString(R.string.web_api_address)) + "ValutaPointag";
            URL url = new URL(urlSP);
            Gson gson = new Gson();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            // get_token() is called once per header, so the four values come from four separate
            // reads of the settings.
            conn.setRequestProperty("happ_tkn", set.get_token().token);
            conn.setRequestProperty("happ_tkn_rfr", set.get_token().tokenrefresh);
            conn.setRequestProperty("happ_tkn_xpr", set.get_token().expiration);
            conn.setRequestProperty("happ_ml", set.get_token().email);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }
            conn.setDoOutput(true);
            // The URL-encoded form is only logged; the body written below is the plain JSON from a
            // second toJson call.
            String urlParameters = URLEncoder.encode(gson.toJson(this.valutazione), "UTF-8");
            Log.i("POST", urlParameters);

            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // Send request
            out.print(gson.toJson(this.valutazione));
            out.close();
            // Closing the writer flushes the body; getResponseCode then sends the request and
            // waits for the status.
            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String str = "";
                Scanner RespScan = new Scanner(conn.getInputStream());
                while (RespScan.hasNextLine())
                    str += RespScan.nextLine();
                // Unlike the other calls, a null parse is kept, so an empty 200 body still leaves
                // risposta null.
                risposta = gson.fromJson(Html.fromHtml(str).toString(), ValutazionePointagResult.class);
                RespScan.close();
                conn.disconnect();
            }
        } catch (MalformedURLException ex) {
            // The toast uses the context of act, or of mapact when act is null, and must be posted
            // to the main looper to be shown.
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText((act==null)?mapact.getApplicationContext():act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore = true;
                }
            });
        } catch (IOException ex) {
            errore = true;
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText((act==null)?mapact.getApplicationContext():act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore = true;
                }
            });
        } catch (final Exception ex) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText((act==null)?mapact.getApplicationContext():act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore = true;
                }
            });
        }
        return null;
    }
}
