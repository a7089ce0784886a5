package com.dalmenex.hereapp.api;

import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.apimodels.ApiResult;
import com.dalmenex.hereapp.apimodels.LoginData;
import com.google.gson.Gson;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the backend to send a new password to the email in loginData.User; no token headers are
 * sent. act and loginData must be set before execute(). The answer (result false when the email
 * is unknown or the call failed) goes to returnApiPasswordRequest on the UI thread.
 */
public class ApiPasswordRequest extends AsyncTask<String, Void, Void> {
    private static final String USER_AGENT = "Mozilla/5.0";
    public MainActivity act;
    public LoginData loginData;
    ApiResult risposta = new ApiResult();

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        act.returnApiPasswordRequest(risposta);
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            Gson gson = new Gson();
            URL url = new URL(act.getResources().getString(R.string.web_api_address) + "PasswordRequest");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Connection", "close");
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            // The body must be closed before getResponseCode() sends the request.
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(gson.toJson(loginData));
            out.close();

            int responseCode = conn.getResponseCode();
            Log.i("POST", "PasswordRequest Response Code :: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String str = "";
                Scanner scan = new Scanner(conn.getInputStream());
                while (scan.hasNextLine()) {
                    str += scan.nextLine();
                }
                risposta = gson.fromJson(Html.fromHtml(str).toString(), ApiResult.class);
                if (risposta == null) risposta = new ApiResult();
                scan.close();
                conn.disconnect();
            }
        } catch (Exception ex) {
            // The login screen tells the user; the reason goes to the log.
            risposta.result = false;
            Log.i("DEBUGHEREAPP", "PasswordRequest: " + ex.getMessage());
        }
        return null;
    }
}
