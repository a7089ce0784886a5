/*
 * Tests MapsDefinitionActivity's point and radius picker under Robolectric, with a fixed geocoder.
 * Each test starts the screen through avviata, which sends the source, type, radius and address
 * extras, runs the lifecycle to visible and drains the main looper. After a tap on OK or Cancel,
 * the test reads the result code and the LAT, LNG and RETEVTYPE extras. The @Before hook resets
 * the shared static state first: permissions and the geocoder's answers. areaMappa exposes the map
 * fragment's view, so a test can long-press it and read the marker it adds.
 */
package com.dalmenex.hereapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmenex.hereapp.pointag.MapsDefinitionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MapsDefinitionActivity picks a point (address, device position, long press) and a radius. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class, shadows = ShadowGeocoderFisso.class)
public class MapPickerTest {

    /**
     * Runs before every test, so permissions and geocoder answers from one test never carry into
     * the next.
     */
    @Before
    public void prima() {
        permessi();
    }

    /** Location allowed, and the geocoder answering no address. */
    static void permessi() {
        // Both fine and coarse location are granted on the application shadow, so the activity's
        // permission checks pass whichever one it asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // indirizzi is static on the shadow geocoder, so without this clear an earlier risponde
        // would still resolve addresses here, and the no-point case would get a point.
        ShadowGeocoderFisso.indirizzi.clear();
    }

    /**
     * Returns only the activity, for tests that never need to destroy it.
     */
    private static MapsDefinitionActivity mappa(String sorgente, int tipo, int raggio) {
        return avviata(sorgente, tipo, raggio).get();
    }

    /**
     * Returns the controller rather than the activity so a caller can later destroy it and check
     * that location listeners are released.
     */
    private static ActivityController<MapsDefinitionActivity> avviata(String sorgente, int tipo, int raggio) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MapsDefinitionActivity.class)
                .putExtra("MAPSOURCE", sorgente).putExtra("ADDTYPE", tipo).putExtra("RADIUS", raggio)
                .putExtra("ADDRESS", "Via Roma 1").putExtra("LOCATION", "Torino").putExtra("NATION", "Italia");
        ActivityController<MapsDefinitionActivity> c = Robolectric.buildActivity(MapsDefinitionActivity.class, i).setup();
        // Drains work the activity posted to the main thread during startup, so header, spinner
        // and any resolved point are settled before the test asserts.
        shadowOf(c.get().getMainLooper()).idle();
        return c;
    }

    private static ViewGroup areaMappa(MapsDefinitionActivity act) {
        // Cast to ViewGroup because the long-press test reads the marker view added as a child of
        // the map's view.
        return (ViewGroup) act.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    @Test
    public void indirizzoERaggioTornanoConOk() {
        // The answer matches the ADDRESS and LOCATION extras that avviata always sends, so the
        // address resolves to 45.07, 7.68.
        ShadowGeocoderFisso.risponde("Via Roma 1", "Torino", 45.07, 7.68);
        MapsDefinitionActivity act = mappa("MAP", 100, 100);

        assertEquals("Luogo dell'evento", ((TextView) act.findViewById(R.id.textHeader)).getText().toString());
        ((Spinner) act.findViewById(R.id.spinnerRadius)).setSelection(3);
        act.findViewById(R.id.buttonOk).performClick();

        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent r = shadowOf(act).getResultIntent();
        assertEquals(45.07, r.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(7.68, r.getDoubleExtra("LNG", 0), 1e-9);
        // RETEVTYPE carries the chosen radius, not the ADDTYPE of 100 that was sent.
        assertEquals(500, r.getIntExtra("RETEVTYPE", 0));
    }

    @Test
    public void posizioneDelDispositivoPerLaZonaNotifiche() {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(41.9);
        l.setLongitude(12.5);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only a network-provider last-known fix is set, at 41.9, 12.5, so the POINT source must
        // take the device position from it.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);

        ActivityController<MapsDefinitionActivity> c = avviata("POINT", 200, 5000);
        MapsDefinitionActivity act = c.get();
        assertEquals("Zona delle notifiche", ((TextView) act.findViewById(R.id.textHeader)).getText().toString());
        // A radius extra of 5000 preselects spinner position 9, and OK returns that same 5000.
        assertEquals(9, ((Spinner) act.findViewById(R.id.spinnerRadius)).getSelectedItemPosition());
        act.findViewById(R.id.buttonOk).performClick();

        Intent r = shadowOf(act).getResultIntent();
        assertEquals(41.9, r.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(12.5, r.getDoubleExtra("LNG", 0), 1e-9);
        assertEquals(5000, r.getIntExtra("RETEVTYPE", 0));
        c.destroy();
        // Destroying the screen must remove every network-provider request it registered.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        act = mappa("POINT", 200, 5000);
        // The second screen gets its point from a long press while the last-known fix is still
        // 41.9, 12.5.
        areaMappa(act).performLongClick();
        Location altrove = new Location(LocationManager.NETWORK_PROVIDER);
        altrove.setLatitude(45.0);
        altrove.setLongitude(9.0);
        altrove.setTime(System.currentTimeMillis());
        // A later fix at 45.0, 9.0 is delivered after the long press, and the result still holds
        // 41.9, so a point once chosen is not moved by later fixes.
        shadowOf(lm).simulateLocation(altrove);
        shadowOf(act.getMainLooper()).idle();
        act.findViewById(R.id.buttonOk).performClick();
        assertEquals(41.9, shadowOf(act).getResultIntent().getDoubleExtra("LAT", 0), 1e-9);
    }

    @Test
    public void senzaPuntoOkAvvisaPressioneLungaLoSceglieAnnullaChiude() {
        // The geocoder was cleared, so the address extras resolve to nothing and no point is
        // selected.
        MapsDefinitionActivity act = mappa("MAP", 100, 100);
        act.findViewById(R.id.buttonOk).performClick();
        // OK with no point must keep the screen open and show the no-selection toast.
        assertFalse(act.isFinishing());
        assertEquals(act.getString(R.string.pt_mappa_def_no_selection), ShadowToast.getTextOfLatestToast());

        areaMappa(act).performLongClick();
        // The first child of the map view's first child is read as the marker's label.
        assertEquals("La tua posizione", ((TextView) ((ViewGroup) areaMappa(act).getChildAt(0)).getChildAt(0)).getText().toString());

        act.findViewById(R.id.buttonCancel).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
    }
}
