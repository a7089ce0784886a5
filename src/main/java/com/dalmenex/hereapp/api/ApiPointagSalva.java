/*
 * Sends one Pointag to the server as a JSON POST on a worker thread and hands the parsed
 * PointagResult back to MainActivity on the UI thread. The caller must set token, act and pointag
 * before execute(). doInBackground reads all three and fills risposta. onPostExecute then reads
 * pointag and risposta. When the server accepts a Pointag whose pointagId is 0, the returned
 * nuovoid is written into that same object before the callback runs.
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
import com.dalmenex.hereapp.apimodels.PointagResult;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.models.Pointag;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ApiPointagSalva extends AsyncTask<String, Void, Void> {
    private static final String USER_AGENT = "Mozilla/5.0";
    public Token token;
    public MainActivity act;
    public Pointag pointag;
    /**
     * Starts as a fresh PointagResult and a null parse is replaced, so the callback never receives
     * null, even after a non-200 reply or an exception.
     */
    private PointagResult risposta = new PointagResult();
    boolean errore = false;

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        //fone la labile ipotesi che la risposta corrisponda al punto in esame...
        if (pointag.pointagId == 0 && risposta.result) pointag.pointagId = risposta.nuovoid;
        // Runs on the UI thread with the result and the possibly updated pointag; after a failure
        // risposta is still the object created with the field, so its result field is what tells
        // success apart.
        act.returnApiPointagSalva(risposta, pointag);
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            // The endpoint is the configured API base address plus "Pointag"; resources are read
            // through act, so act must be set before execute() or this throws and ends in the
            // generic catch.
            String urlSP = act.getResources().getString(R.string.web_api_address) + "Pointag";
            URL url = new URL(urlSP);
            Gson gson = new Gson();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            // Each of the four token fields goes out as its own request header; a null token
            // object throws NullPointerException here, which the last catch turns into a toast.
            conn.setRequestProperty("happ_tkn", this.token.token);
            conn.setRequestProperty("happ_tkn_rfr", this.token.tokenrefresh);
            conn.setRequestProperty("happ_tkn_xpr", this.token.expiration);
            conn.setRequestProperty("happ_ml", this.token.email);

            // Asks the server to close the connection after this reply only on API levels above
            // HONEYCOMB_MR2, i.e. 14 and up; older levels send no Connection header.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }
            conn.setDoOutput(true);
            // The whole Pointag is serialized by Gson's default field rules, then logged and
            // written as the request body.
            String urlParameters = gson.toJson(pointag);
            Log.i("POST", urlParameters);

            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // Send request
            out.print(urlParameters);
            // Closing the writer flushes the body; getResponseCode then completes the request and
            // blocks until the status line arrives.
            out.close();
            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);

            // Only a 200 reply is read; any other status leaves risposta as it was and skips
            // parsing.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String str = "";
                Scanner RespScan = new Scanner(conn.getInputStream());
                while (RespScan.hasNextLine())
                    str += RespScan.nextLine();

                // Lines are joined with no separator, passed through Html.fromHtml to strip markup
                // and decode entities, then parsed; Gson returns null for an empty body, which the
                // next line replaces.
                risposta = gson.fromJson(Html.fromHtml(str).toString(), PointagResult.class);
                if (risposta == null) risposta = new PointagResult();
                RespScan.close();
                conn.disconnect();

            }
        } catch (final MalformedURLException ex) {
            // Toast must be shown from the main looper, so the message is posted there; the task
            // still finishes and onPostExecute still delivers risposta.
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
