/*
 * Queries the server for Pointag entries around a position with a GET request and delivers the
 * parsed PointagListResult, together with tiporicerca, to MainActivity on the UI thread. The
 * caller sets token, act, posizione and the optional filters before execute(), and each filter
 * becomes a URL query parameter. Failures are never shown to the user: each catch sets
 * risposta.result to false and the callback still runs.
 */
package com.dalmenex.hereapp.api;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.apimodels.PointagListResult;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.utils.CSUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

public class ApiPointagSearch extends AsyncTask<String, Void, Void> {
    private static final String USER_AGENT = "Mozilla/5.0";
    public Token token;
    /**
     * Must be non-null; a null position throws while the URL is built and ends in a catch with
     * result false.
     */
    public LatLng posizione;
    public int radius = 0;
    public int tiporicerca = 0;
    public MainActivity act;
    /**
     * Category ids for the idcats parameter; an empty list still sends idcats, with an empty
     * value.
     */
    public ArrayList<Integer> ids = new ArrayList<>();
    /**
     * Defaults to the current date at construction time, formatted by CSUtil; setting it to an
     * empty string drops the datafiltro parameter from the URL.
     */
    public String datafiltro = CSUtil.dateToString(Calendar.getInstance().getTime());
    public boolean isfromnotif;
    boolean errore = false;
    private PointagListResult risposta = new PointagListResult();

    public ApiPointagSearch() {
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // tiporicerca is passed through unchanged so the activity can tell which kind of search
        // this result answers.
        act.returnApiPointagGet(risposta,tiporicerca);
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            String idcategorie = "";
            // Example: ids [3, 7, 12] gives "3_7_12"; the underscore is added before every id
            // except the first.
            for (int x = 0; x < ids.size(); x++) {
                idcategorie += ((x > 0) ? "_" : "") + ids.get(x);
            }
            // Every value is URL-encoded as UTF-8; coordinates use Double.toString, so a latitude
            // of 45.5 is sent as "45.5", and isfromnotif is sent as the text true or false.
            String urlSP = act.getResources().getString(R.string.web_api_address)
                    + "Pointag?idcats=" + URLEncoder.encode(idcategorie, "UTF-8")
                    + "&lat=" + URLEncoder.encode(Double.toString(posizione.latitude), "UTF-8")
                    + "&lon=" + URLEncoder.encode(Double.toString(posizione.longitude), "UTF-8")
                    + "&radius=" + URLEncoder.encode(Integer.toString(radius), "UTF-8")
                    + "&isfromnotif=" + URLEncoder.encode(((isfromnotif) ? "true" : "false"), "UTF-8")
                    + (datafiltro.equals("") ? "" : "&datafiltro=" + URLEncoder.encode(datafiltro, "UTF-8"));
            URL url = new URL(urlSP);
            Gson gson = new Gson();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);

            conn.setRequestProperty("Content-Type", "application/json");

            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("happ_tkn", this.token.token);
            conn.setRequestProperty("happ_tkn_rfr", this.token.tokenrefresh);
            conn.setRequestProperty("happ_tkn_xpr", this.token.expiration);
            conn.setRequestProperty("happ_ml", this.token.email);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }
            // A GET carries no body, so output stays off and getResponseCode alone sends the
            // request.
            conn.setDoOutput(false);
            int responseCode = conn.getResponseCode();
            Log.i("POST", "POST Response Code :: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String str = "";
                Scanner RespScan = new Scanner(conn.getInputStream());
                while (RespScan.hasNextLine())
                    str += RespScan.nextLine();

                // Same parse as the POST calls: lines joined, HTML stripped, and a null from Gson
                // on an empty body replaced with an empty PointagListResult.
                risposta = gson.fromJson(Html.fromHtml(str).toString(), PointagListResult.class);
                if (risposta == null) risposta = new PointagListResult();
                RespScan.close();
                conn.disconnect();

            }
        } catch (MalformedURLException ex) {
            // The flag is set on whatever object risposta holds at this point, so the activity
            // gets result false instead of a silent default.
            risposta.result=false;
        } catch (IOException ex) {
            risposta.result=false;
        } catch (Exception ex) {
            risposta.result=false;
        }
        return null;
    }

}
