/*
 * Registers a user by posting LoginData as JSON to the UserRegistration endpoint. It then builds a
 * UserRegistrationResult from the JSON body plus the session tokens carried in the reply headers.
 * No token headers are sent on this request. The result goes to MainActivity on the UI thread.
 * When registration succeeds, a toast also tells the user to read the confirmation mail.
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
import com.dalmenex.hereapp.apimodels.UserRegistrationResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ApiUserRegister extends AsyncTask<String, Void, Void> {
    private static final String USER_AGENT = "Mozilla/5.0";
    public LoginData loginData;
    public MainActivity act;
    boolean errore = false;
    /**
     * Kept as one instance for the whole call; the header values are written into risposta.token
     * directly, so a null token object there would throw and end in the generic catch.
     */
    UserRegistrationResult risposta = new UserRegistrationResult();

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // On a non-200 reply or an exception this is still the object created with the field, with
        // no fields copied from a reply.
        act.returnApiUserRegistration(risposta);
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            // The endpoint is the configured base address plus "UserRegistration"; act must be set
            // for this resource lookup.
            String urlSP = act.getResources().getString(R.string.web_api_address) + "UserRegistration";
            URL url = new URL(urlSP);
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

            // The LoginData is serialized straight into the body and, unlike the other POST calls,
            // is not logged.
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // Send request
            out.print(gson.toJson(this.loginData));
            // Closing the writer flushes the body before getResponseCode sends the request.
            out.close();
            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String str = "";
                Scanner RespScan = new Scanner(conn.getInputStream());
                while (RespScan.hasNextLine())
                    str += RespScan.nextLine();

                // Parsed into a separate object and only result, message and loginData are copied,
                // so risposta keeps its own token object, which the header values fill below.
                UserRegistrationResult mom = gson.fromJson(Html.fromHtml(str).toString(), UserRegistrationResult.class);
                // mom is used with no null check, so an empty body makes Gson return null and this
                // line throws a NullPointerException that the last catch shows as a toast.
                risposta.result = mom.result;
                risposta.message = mom.message;
                risposta.loginData = mom.loginData;

                //legge i tokens dall'header della risposta...
                String htoken = conn.getHeaderField("hrap_tokn");
                // These reply header names differ from the happ_* names sent on requests; a
                // missing header gives null, which is stored as is.
                String htokenref = conn.getHeaderField("hrap_tkn_refr");
                String htokenexp = conn.getHeaderField("hrap_tkn_expr");
                String htoemail = conn.getHeaderField("hrap_eml");

                //assegno i tokens all'oggetto della chiamata per poterli poi gestire...
                risposta.token.email = htoemail;
                risposta.token.token = htoken;
                risposta.token.expiration = htokenexp;
                risposta.token.tokenrefresh = htokenref;
                // The scanner is closed only after all headers are read, since the header lookups
                // use the same connection.
                RespScan.close();
                conn.disconnect();

                // The success toast is shown only for an accepted registration, after the tokens
                // are stored; Toast needs the main looper.
                Handler refresh = new Handler(Looper.getMainLooper());
                if (risposta.result) refresh.post(new Runnable() {
                    public void run() {
                        Toast.makeText(act.getApplicationContext(), "Registrazione effettuata.\nApri la posta e leggi il messaggio di conferma.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (final MalformedURLException ex) {
            // errore is set inside the runnable, so it changes only once the main thread runs it.
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(act.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    errore = true;
                }
            });
        } catch (final IOException ex) {
            // For IOException errore is set at once on the worker thread, as well as later in the
            // runnable.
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
