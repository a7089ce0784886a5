/*
 * Runs the whole alarm path under Robolectric. It stores a login and token in the settings, lets
 * BootReceiver schedule an alarm and fires it, then builds AlarmService from the started intent.
 * The service is created and fed a simulated GPS fix 0.01 degrees south of a paid pointag, then
 * handles its intent. The test checks the posted notification and that destroy clears the GPS
 * requests. Replaying the notification's intent in MainActivity opens the search screen, which
 * after a delay starts PerDemoMapsActivity with the found points. A last search against a muted
 * backend must not post a second notification.
 */
package com.dalmenex.hereapp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.perdemo.PerDemoMapsActivity;
import com.dalmenex.hereapp.servizi.AlarmService;
import com.dalmenex.hereapp.servizi.BootReceiver;
import com.dalmenex.hereapp.utils.MyAppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After a boot the alarm starts AlarmService, which searches near the device's position
 * and posts a notification; its tap opens the search screen with the result. The wait for a fix
 * leaves the main thread free, an empty answer posts nothing, and the service's end stops the GPS.
 */
public class NotificationTest extends HereAppTestBase {

    @Test
    public void allarmeCercaVicinoENotificaApreLaRicerca() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Token token = utente("anna@prova.it", "segreta1");
        Pointag vicino = new Pointag();
        vicino.eveNome = "Sagra vicina";
        // Event and notification positions are both 45.01, 9.0; the later fix at 45.0, 9.0 is 0.01
        // degrees of latitude away, about 1.1 km.
        vicino.notLat = vicino.eveLat = 45.01;
        vicino.notLon = vicino.eveLon = 9.0;
        vicino.idCategoria = 5;
        vicino.paid = true;
        server.addPointag(token, vicino);

        MyAppSettings sett = impostazioni();
        LoginData ld = new LoginData();
        ld.User = "anna@prova.it";
        ld.Pass = "segreta1";
        sett.set_loginData(ld);
        sett.set_token(token);
        // Saved to the settings store so the boot, alarm and service code, which share that store,
        // find the login and token.
        sett.save();

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager allarmi = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // get(0) requires BootReceiver to have scheduled at least one alarm; firing it must start
        // AlarmService.
        allarmi.fireAlarm(allarmi.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent avvio = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), avvio.getComponent().getClassName());

        // Permission is granted only now, after the alarm, and before the service is created and
        // asks for GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        long inizio = System.currentTimeMillis();
        IntentServiceController<AlarmService> servizio = Robolectric.buildIntentService(AlarmService.class, avvio).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Creating the service and draining the main looper must return within 5 seconds, so the
        // wait for a fix may not block the main thread.
        assertTrue(System.currentTimeMillis() - inizio < 5000);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Creating the service must already have registered a GPS request, before any fix arrives.
        assertFalse(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location posizione = new Location(LocationManager.GPS_PROVIDER);
        posizione.setLatitude(45.0);
        posizione.setLongitude(9.0);
        posizione.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(posizione);

        ShadowNotificationManager notifiche = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        servizio.handleIntent();
        // The notification is posted asynchronously after handleIntent, hence the poll.
        attendi(() -> notifiche.size() == 1);
        Notification n = notifiche.getAllNotifications().get(0);
        // The content text counts the results; here that is the single nearby pointag.
        assertTrue(shadowOf(n).getContentText().toString().contains("1 pointag"));
        servizio.destroy();
        assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // getSavedIntent gives the intent the notification's tap would launch, without tapping
        // anything.
        Intent tocco = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity act = avvia(tocco);
        assertNotNull(schermo(act, "POINTAGCERCA"));
        // The search screen starts the map only after a delay, so the clock is moved 600 ms
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent mappa = shadowOf(act).getNextStartedActivity();
        assertEquals(PerDemoMapsActivity.class.getName(), mappa.getComponent().getClassName());
        assertTrue(mappa.getStringExtra("PUNTI").contains("Sagra vicina"));

        backendMuto();
        // The search task is run again directly on the service instance with the backend muted,
        // and the notification count must stay at 1.
        AsyncTask<String, Void, Void> vuota = servizio.get().new ApiPointagSearch().execute();
        attendi(() -> vuota.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, notifiche.size());
    }
}
