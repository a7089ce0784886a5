package com.dalmenex.hereapp.api;

import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.apimodels.UploadFileResult;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.models.PointagDoc;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.dalmenex.hereapp.utils.csConst;
import com.google.gson.Gson;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Uploads the local files of a saved pointag: its image when one was picked and is not yet on the
 * web, and each document neither on the web nor flagged PleaseDelete. Each file is POSTed as raw
 * bytes to UploadFile?value=<file name>, with the pointag id and the file's description in
 * headers. act and pointag (with its id) must be set before execute(). When every file is up, or
 * there is none, act.returnFromUploadFiles gets the result; otherwise returnFromUploadFilesErrore.
 */
public class ApiPointagUploadFile extends AsyncTask<String, Void, Void> {
    private static final String USER_AGENT = "Mozilla/5.0";
    public MainActivity act;
    public Pointag pointag;
    boolean tuttiOk = true;
    UploadFileResult risposta = new UploadFileResult();

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (tuttiOk) {
            risposta.result = true;
            act.returnFromUploadFiles(risposta);
        } else {
            act.returnFromUploadFilesErrore();
        }
    }

    @Override
    protected Void doInBackground(String... strings) {
        ArrayList<PointagDoc> daCaricare = new ArrayList<>();
        if (pointag.fileImmagine != null && !pointag.fileImmagine.isFromWeb && !pointag.fileImmagine.Name.equals("")) {
            daCaricare.add(pointag.fileImmagine);
        }
        for (PointagDoc pd : pointag.documenti) {
            if (!pd.isFromWeb && !pd.PleaseDelete) {
                daCaricare.add(pd);
            }
        }

        try {
            Token token = new MyAppSettings(act.getApplicationContext()).get_token();
            for (PointagDoc pd : daCaricare) {
                // Stops at the first file that fails.
                if (!caricaFile(pd, token)) {
                    tuttiOk = false;
                    break;
                }
            }
        } catch (Exception ex) {
            // MainActivity shows the upload error; the reason goes to the log.
            tuttiOk = false;
            Log.i("DEBUGHEREAPP", "UploadFile: " + ex.getMessage());
        }
        return null;
    }

    private boolean caricaFile(PointagDoc pd, Token token) throws Exception {
        URL url = new URL(act.getResources().getString(R.string.web_api_address) + "UploadFile?value=" + URLEncoder.encode(pd.Name, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty(csConst.custom_header_id_pointag, Long.toString(pointag.pointagId));
        conn.setRequestProperty(csConst.custom_header_descri_pointag, pd.Descrizione);
        conn.setRequestProperty(csConst.custom_header_token, token.token);
        conn.setRequestProperty(csConst.custom_header_token_refresh, token.tokenrefresh);
        conn.setRequestProperty(csConst.custom_header_token_expiration, token.expiration);
        conn.setRequestProperty(csConst.custom_header_token_ml, token.email);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Connection", "close");
        conn.setUseCaches(false);
        conn.setDoOutput(true);

        // The file's bytes are the whole body.
        OutputStream out = conn.getOutputStream();
        InputStream in = new FileInputStream(pd.Path);
        byte[] buffer = new byte[8192];
        int letti;
        while ((letti = in.read(buffer)) != -1) {
            out.write(buffer, 0, letti);
        }
        in.close();
        out.close();

        int responseCode = conn.getResponseCode();
        Log.i("POST", "UploadFile " + pd.Name + " Response Code :: " + responseCode);
        if (responseCode != HttpURLConnection.HTTP_OK) {
            return false;
        }
        String str = "";
        Scanner scan = new Scanner(conn.getInputStream());
        while (scan.hasNextLine()) {
            str += scan.nextLine();
        }
        scan.close();
        conn.disconnect();
        risposta = new Gson().fromJson(Html.fromHtml(str).toString(), UploadFileResult.class);
        return risposta.result;
    }
}
