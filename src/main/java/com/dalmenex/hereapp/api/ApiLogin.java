/*
 * Logs in against the web API's Login endpoint on a background thread and reports the outcome and
 * session token to MainActivity. The caller sets act and loginData before execute. loginData is
 * sent as the JSON body of a POST, and a 200 reply is parsed into risposta. When its result is
 * true, the four session values are copied from response headers into token. onPostExecute then
 * calls returnApiFromLogin with both objects, and failures clear risposta.result and show a toast.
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
import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.LoginDataResult;
import com.dalmenex.hereapp.apimodels.Token;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ApiLogin extends AsyncTask<String, Void, Void> {

    public MainActivity act;

    public String utente;
    public String password;

    /**
     * Serialized by Gson as the request body; a null value is written as the JSON literal null.
     */
    public LoginData loginData;

    /**
     * Defaults to a new result so the callback never receives null; the catch blocks clear its
     * result flag.
     */
    LoginDataResult risposta= new LoginDataResult();
    /**
     * Filled only after a successful login; otherwise it reaches the callback as constructed.
     */
    Token token=new Token();

    private static final String USER_AGENT = "Mozilla/5.0";


    @Override
    protected Void doInBackground(String... parametri) {

        try {

            String indirizzo = act.getResources().getString(R.string.web_api_address) + "Login";
            URL url = new URL(indirizzo);

            Gson gson = new Gson();


            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }

            conn.setDoOutput(true);

            // The body must be written and closed before getResponseCode, which sends the request
            // and reads the reply.
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(gson.toJson(loginData));
            out.close();

            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);


            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                String risultato = "";
                Scanner myscanner = new Scanner(conn.getInputStream());
                while (myscanner.hasNextLine()) {
                    risultato += myscanner.nextLine();
                }
                risposta = gson.fromJson(Html.fromHtml(risultato).toString(), LoginDataResult.class);
                if (risposta == null) risposta = new LoginDataResult();
                // Token headers are read only when the server reports success.
                if (risposta.result) {
                    try {
                        // getHeaderField returns null for an absent header, so a missing value
                        // leaves that token field null instead of throwing.
                        String htoken = conn.getHeaderField("hrap_tokn");
                        String htokenref = conn.getHeaderField("hrap_tkn_refr");
                        String htokenexp = conn.getHeaderField("hrap_tkn_expr");
                        String htokemail = conn.getHeaderField("hrap_eml");
                        token.email =  htokemail;
                        token.expiration = htokenexp;
                        token.token = htoken;
                        token.tokenrefresh = htokenref;
                    } catch (Exception eee) {
                        risposta.result = false;
                    }
                }
                myscanner.close();
                conn.disconnect();
            }

        } catch (final MalformedURLException ex) {

            // Here result is cleared inside the posted runnable on the main thread, while the
            // other branches clear it before posting.
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    risposta.result=false;
                }
            });

        } catch (final IOException ex) {
            risposta.result = false;
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (final Exception ex) {
            risposta.result = false;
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
        // token is passed even when the login failed, so only risposta.result tells the activity
        // whether it holds usable values.
        act.returnApiFromLogin(risposta, token);
    }
}
