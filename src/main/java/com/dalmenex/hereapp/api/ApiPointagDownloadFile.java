/*
 * Downloads a pointag file by name from the web API, writes it to device storage and reports the
 * saved path to whichever activity started it. The caller sets nomefile and either actMain or
 * actMapPerDemo. doInBackground POSTs the URL-encoded name. On a 200 reply it stores the bytes in
 * the app's external files folder, or with isForDownloadOnly in an AppHere folder under a public
 * directory chosen by file type. onPostExecute calls returnFromDownloadFile on each activity that
 * is set.
 */
package com.dalmenex.hereapp.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.perdemo.PerDemoMapsActivity;
import com.dalmenex.hereapp.utils.CSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ApiPointagDownloadFile extends AsyncTask<String, String, String> {

    public MainActivity actMain;
    public PerDemoMapsActivity actMapPerDemo;

    public String nomefile;
    public boolean isDetailLogo=false;
    /**
     * Chooses between the app's own external files folder and the public media folders.
     */
    public boolean isForDownloadOnly=false;

    byte[] bytes ;

    /**
     * Full path of the written file; it stays null when the status isn't 200 and becomes empty
     * after an exception.
     */
    String nuovoNomeFile;

    Context ctx;

    /**
     * Keeps the exception from a failed run; the callbacks receive only the names and flags.
     */
    Exception exc;
    Bitmap bitmap;

    /**
     * Passed to CSUtil.fromCloudNameToFisicalName when naming a file saved to a public folder.
     */
    public String eventName="";

    @Override
    protected void onPostExecute(String result) {
        if (actMapPerDemo != null){
            actMapPerDemo.returnFromDownloadFile(this.nomefile, this.nuovoNomeFile, this.isDetailLogo, this.isForDownloadOnly);
        }
        if (actMain != null){
            actMain.returnFromDownloadFile(this.nomefile, this.nuovoNomeFile, this.isDetailLogo, this.isForDownloadOnly);
        }
    }

    @Override
    protected String doInBackground(String... parametri) {

        try {

            String ok="";
            String indirizzo="";

            if (actMapPerDemo != null) {

                ctx = actMapPerDemo.getApplicationContext();

                // URL-encoding keeps the name a single query value, e.g. "a b&c.jpg" becomes
                // a+b%26c.jpg.
                indirizzo = actMapPerDemo.getResources().getString(R.string.web_api_address) + "PointagFile?value=" + URLEncoder.encode(nomefile, "UTF-8");
            }

            // When both activities are set, this block runs last, so actMain supplies the context
            // and the address.
            if (actMain != null) {

                ctx = actMain.getApplicationContext();

                indirizzo = actMain.getResources().getString(R.string.web_api_address) + "PointagFile?value=" + URLEncoder.encode(nomefile, "UTF-8");
            }

            URI uri=new URI(indirizzo);

            HttpUriRequest request = new HttpPost(uri);

            HttpClient httpClient = new DefaultHttpClient();

            HttpResponse response = httpClient.execute(request);

            StatusLine statusLine = response.getStatusLine();

            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();

                bytes = EntityUtils.toByteArray(entity);

                ok="ok";

                if (!isForDownloadOnly) {
                    File root = this.ctx.getExternalFilesDir(null);
                    nuovoNomeFile = root.getAbsolutePath() + "/" + nomefile;
                    File filename = new File(nuovoNomeFile);
                    // The canonical-path check rejects names that resolve outside root, e.g.
                    // "../x.jpg", by throwing IOException, which the catch turns into "nobuono".
                    requireInside(root, filename);
                    try (FileOutputStream fos = new FileOutputStream(filename)) {
                        fos.write(bytes);
                    }
                } else {
                    File root;
                    // Pictures, movies and music get their own public folders; PDF and every other
                    // type go to Documents.
                    String tipoFile=CSUtil.getFileType(CSUtil.getFileExtension(nomefile));
                    if (tipoFile.equals("IMG")) {
                        root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    } else if (tipoFile.equals("MOV")) {
                        root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    } else if (tipoFile.equals("MP3")) {
                        root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                    } else {
                        if (tipoFile.equals("PDF")) {
                            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                        } else {
                            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                        }
                    }
                    nuovoNomeFile = root.getAbsolutePath() + "/AppHere/" + CSUtil.fromCloudNameToFisicalName(nomefile,eventName);
                    File filename = new File(nuovoNomeFile);
                    requireInside(new File(root, "AppHere"), filename);
                    // mkdirs runs only after the path check and creates AppHere plus any
                    // subfolders named in the path.
                    filename.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(filename)) {
                        fos.write(bytes);
                    }
                }
            }
            // Reached for any status; ok is "ok" only after a 200 reply whose bytes were written.
            httpClient.getConnectionManager().shutdown();
            return ok;

        } catch (final Exception ex) {
            this.exc=ex;
            this.nuovoNomeFile="";
            return "nobuono";
        }

    }

    private static void requireInside(File base, File file) throws IOException {
        // The trailing separator stops a sibling such as AppHereX from counting as inside AppHere;
        // getCanonicalPath resolves .. and symbolic links before the comparison.
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }
}
