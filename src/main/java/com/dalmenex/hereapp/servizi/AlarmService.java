/*
 * Runs as an IntentService that gets the device position and, when enough is known, asks a web API
 * for nearby pointag and posts a notification with their count. The constructor posts a runnable
 * to a Handler that requests one network fix and continuous GPS updates, and MyLocationListener
 * writes each fix into MyAppSettings and MyApp. onHandleIntent waits ten seconds on its worker
 * thread and then posts a second runnable. That runnable starts ApiPointagSearch only for a
 * logged-in user with a stored position. The task reads the stored settings and token, calls the
 * API, and calls sendNotification on a non-empty result, while onDestroy removes the location
 * listeners.
 */
package com.dalmenex.hereapp.servizi;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.MyApp;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.apimodels.PointagListResult;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.MyAppSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class AlarmService extends IntentService  {


    /**
     * GPS updates come at most every 1000 ms and only after at least 10 metres of movement, while
     * the network provider is asked for a single fix instead.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10f;
    public static final String ACTION_LOCATION_UPDATE="com.dalmenex.hereapp.servizi.action.locationupdate";
    private static final int NOTIFICATION_ID = 1;

    private LocationManager mLocationManager = null;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private Handler handler = new Handler();
    /**
     * notify always uses this one id, so each new result replaces the notification already shown
     * instead of adding another.
     */
    private static final int idNotifica = 512;

    NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    /**
     * Index 0 serves the GPS provider and index 1 the network provider, and the request runnable
     * depends on this order.
     */
    MyLocationListener[] mLocationListeners = new MyLocationListener[] {
            new MyLocationListener("gps"),
            new MyLocationListener("network")
    };





    /**
     * Posted from onHandleIntent after its wait, so the listeners have had time to store a fix.
     */
    private Runnable runnableNotification = new Runnable() {
        @Override public void run() {
            initializeLocationManager();

            MyAppSettings sett =  new MyAppSettings(getApplicationContext());

            Log.i("DEBUGHEREAPP", "RUNNABLE !!!! DelayItem ="+sett.getTimer_delay() +"  Delay Time Hour="+CSUtil.getDelayHoursFromItemPos(getApplicationContext(),sett.getTimer_delay()));

                Log.i("DEBUGHEREAPP", "RUNNABLE !!!! RUN RUN RUN");

                if (!sett.get_loginData().User.equals("")) {
                    // Both coordinates at exactly zero count as no position yet, so the search is
                    // skipped; for example lat 0 with long 12.5 still passes.
                    if ( (sett.getPos_lat()!=0) || (sett.getPos_long()!=0)) {

                        Log.d("DEBUGHEREAPP", "EXECUTE ApiPointagSearch");


                        ApiPointagSearch api = new ApiPointagSearch();
                        api.execute();
                    }
                }
        }
    };


    /**
     * Posted once from the constructor. A missing provider or a denied permission is logged and
     * skipped, so the other provider is still requested.
     */
    private Runnable runnable = new Runnable() {
        @Override public void run() {
                initializeLocationManager();

            Log.i("DEBUGHEREAPP", "RUNNABLE !!!! RUN RUN RUN");

            try {
                // A null Looper delivers the single update on the calling thread's looper, which
                // here is the handler's thread.
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListeners[1], null);
            } catch (java.lang.SecurityException ex) {
                Log.d("DEBUGHEREAPP", "fail to request location update, ignore", ex);
            } catch (IllegalArgumentException ex) {
                Log.d("DEBUGHEREAPP", "network provider does not exist, " + ex.getMessage());
            }
            try {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } catch (java.lang.SecurityException ex) {
                Log.d("DEBUGHEREAPP", "fail to request location update, ignore", ex);
            } catch (IllegalArgumentException ex) {
                Log.d("DEBUGHEREAPP", "gps provider does not exist " + ex.getMessage());
            }
        }
    };


    /**
     * The no-argument Handler binds to the thread that constructs the service, so both runnables
     * run there and not on the IntentService worker thread.
     */
    public AlarmService() {
        super("AlarmService");

        // Location requests start as soon as the instance exists, before any intent is handled.
        handler.post(runnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DEBUGHEREAPP", "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, and such a
        // restart can pass a null intent.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String AppStatus = "";
        // A null intent throws here and the catch leaves AppStatus empty, while a null action is
        // turned into an empty string below.
        try {
            AppStatus= intent.getAction();
            Log.i("AS IA", AppStatus);
        } catch (Exception e) {
        }


        if (AppStatus == null) { AppStatus="";}

        MyAppSettings setting =  new MyAppSettings(getApplicationContext());

        // Nothing happens for a user with no login or for a delay setting of zero or less.
        if (!setting.get_loginData().User.equals("")) {

            if (setting.getTimer_delay() > 0) {
                // BOOTSTRAP only changes the log line, and both paths go on the same way.
                if (AppStatus.equals("BOOTSTRAP")) {
                    Log.i("DEBUGHEREAPP", "AlarmService -> From System Boot");
                } else {
                    Log.i("DEBUGHEREAPP", "AlarmService ->From Another loc");
                    Log.i("DEBUGHEREAPP", "Alarm Service has started.");
                }

                // onHandleIntent runs on a worker thread, so the wait for a fix blocks only that
                // thread. Posting moves the search start to the handler's thread.
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If the wait is interrupted, the trace is printed and the search is still posted.
                handler.post(runnableNotification);
            }
        }
      }

    @Override
    public void onDestroy() {
        // Stops the listeners that the constructor's runnable registered, so they no longer
        // receive updates once the service ends.
        removeLocationUpdates();
        super.onDestroy();
    }


    /**
     * Removes each listener in turn. If neither fine nor coarse location permission is granted, it
     * returns without removing any further listener, and any other failure is logged before the
     * loop moves on.
     */
    public void removeLocationUpdates() {
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                         return;
                        }

                    } else  {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }

                    }

                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i("DEBUGHEREAPP", "fail to remove location listners, ignore", ex);
                }
            }
        }
    }


    /**
     * Fetches the LocationManager only once. Both runnables call this before use, and
     * removeLocationUpdates does nothing while the manager is still null.
     */
    private void initializeLocationManager() {
        Log.i("DEBUGHEREAPP", "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Keeps the last fix for one provider and writes each new fix into the settings and the
     * application object.
     */
    private class MyLocationListener implements LocationListener {

        Location mLastLocation;

        public MyLocationListener(String provider) {
            Log.i("DEBUGHEREAPP", "LocationListener " + provider);
            // An empty Location tagged with the provider name gives set() a target before the
            // first fix arrives.
            mLastLocation = new Location(provider);
        }



        @Override
        public void onLocationChanged(Location location) {
            Log.i("DEBUGHEREAPP", "onLocationChanged: " + location);

            mLastLocation.set(location);
            MyAppSettings sett = new MyAppSettings(getApplicationContext());
            sett.setPos_lat( location.getLatitude());
            sett.setPos_long( location.getLongitude());

            // ApiPointagSearch reads lat and long from a new MyAppSettings and not from this
            // listener, so this save is how a fix reaches the query.
            sett.save();

            MyApp app = (MyApp) getApplication();
            app.setLastLocation( location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i("DEBUGHEREAPP", "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i("DEBUGHEREAPP", "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i("DEBUGHEREAPP", "onStatusChanged: " + provider);
        }
    }


    /**
     * Runs the HTTP search off the main thread and reports back through onPostExecute. Only
     * isfromnotif shapes the query, and category, position and radius come from MyAppSettings.
     */
    public class ApiPointagSearch extends AsyncTask<String, Void, Void> {

        private static final String USER_AGENT = "Mozilla/5.0";

        /**
         * Starts as a fresh result, so onPostExecute has an object to read even when no response
         * is parsed.
         */
        private PointagListResult risposta = new PointagListResult();
        public LatLng posizione ;
        public Token token;

        public boolean isfromnotif = true;


        public  int radius = 0;

        public  int tiporicerca = 0;
        public  int idcategoria = -1;

        boolean errore=false;

        public ApiPointagSearch() {

        }



        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, and it posts a notification only for a successful result
            // with at least one pointag.
            if (risposta.result) {
                if ( risposta.elenco.size()>0) {
                    sendNotification(risposta);
                }
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            try {

                MyAppSettings sett = new MyAppSettings(getApplicationContext());

                token = sett.get_token();

                // With category 3, lat 45.46 and lon 9.19 the query becomes
                // Pointag?idcat=3&lat=45.46&lon=9.19&radius=<mapped value>&isfromnotif=true after
                // the configured base address.
                String Url = getApplicationContext().getResources().getString(R.string.web_api_address) + "Pointag?idcat=" + URLEncoder.encode(Integer.toString( sett.getCategoria_ricerca()), "UTF-8");
                Url = Url + "&lat=" + URLEncoder.encode(Double.toString( sett.getPos_lat()), "UTF-8");
                Url = Url + "&lon=" + URLEncoder.encode(Double.toString( sett.getPos_long()), "UTF-8");
                Url = Url + "&radius=" + URLEncoder.encode(Integer.toString( CSUtil.getNotificheRadiusFromItemNumber(getApplicationContext(),sett.getRadius_notification())), "UTF-8");

                Url = Url + "&isfromnotif=" + URLEncoder.encode(isfromnotif?"true":"false", "UTF-8");

                URL url = new URL(Url);

                Gson gson = new Gson();

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();


                conn.setRequestProperty("User-Agent", USER_AGENT);

                conn.setRequestProperty("Content-Type", "application/json");

                conn.setUseCaches(false);

                conn.setRequestMethod("GET");
                // The four token fields travel as custom headers. A null token throws here and
                // ends in the generic catch with result false.
                conn.setRequestProperty("happ_tkn", token.token);
                conn.setRequestProperty("happ_tkn_rfr", token.tokenrefresh);
                conn.setRequestProperty("happ_tkn_xpr", token.expiration);
                conn.setRequestProperty("happ_ml", token.email);

                // Asks the server to close the connection after this response on these API levels
                // instead of keeping it alive.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    conn.setRequestProperty("Connection", "close");
                }

                conn.setDoOutput(false);

                int responseCode = conn.getResponseCode();
                Log.i("POST", "POST Response Code :: " + responseCode);

                // Any other status leaves risposta as it was initialized, because nothing new is
                // parsed.
                if (responseCode == HttpURLConnection.HTTP_OK) { //success

                    String response = "";

                    Scanner inStream = new Scanner(conn.getInputStream());
                    // read the whole stream into a single string
                    while (inStream.hasNextLine()) {
                        // Lines are joined without separators, so line breaks in the body are
                        // dropped before parsing.
                        response += (inStream.nextLine());
                    }

                    // Passing the body through Html.fromHtml turns HTML entities into plain
                    // characters and strips tags before Gson reads it.
                    Spanned sp = Html.fromHtml(response);



                    risposta = gson.fromJson(sp.toString(), PointagListResult.class);
                    // Gson returns null for an empty body, and the fresh object keeps
                    // onPostExecute from dereferencing null.
                    if (risposta == null) risposta = new PointagListResult();
                    inStream.close();
                    conn.disconnect();
                }

            } catch (MalformedURLException e) {

                // Each failure only clears result, and risposta keeps whatever else it held.
                risposta.result = false;

            } catch (IOException e) {

                risposta.result = false;

            } catch (Exception e) {

                risposta.result = false;
            }
            return null;
        }

    }

    /**
     * Builds a notification with the number of pointag found, and tapping it opens MainActivity
     * with the full result as JSON under EXTNOTRES.
     */
    public void sendNotification(PointagListResult prisposta) {

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        builder = new NotificationCompat.Builder(this.getApplicationContext())
                .setSmallIcon(R.mipmap.small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this .getResources(), R.mipmap.ic_launcher))
                .setContentText("Ci sono "+prisposta.elenco.size()+" pointag che potrebbero interessarti.")
                .setContentTitle(getString(R.string.app_name));

        Intent intentGo = new Intent(this.getApplicationContext(), MainActivity.class);
        intentGo.putExtra("EXTNOTRES", new Gson().toJson(prisposta));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap delivers the latest result.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intentGo, PendingIntent.FLAG_UPDATE_CURRENT);


        builder.setContentIntent(pendingIntent);

        // Post the notification.
        mNotificationManager.notify(idNotifica,  builder.build());

    }
}
