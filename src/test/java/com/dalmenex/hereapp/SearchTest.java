/*
 * Runs the search screen inside MainActivity against pointags seeded on the fake server by an
 * organizer. It covers current position and typed places, categories, radius, date, and criteria
 * restored on return. Before each test, location permission is granted, the geocoder answers every
 * lookup with one fixed address, and the organizer is registered. cerca presses Cerca and returns
 * the PUNTI JSON of the PerDemoMapsActivity it starts, or null when the "none found" toast
 * appears. The results can then be fed to a real map activity or inspected as text.
 */
package com.dalmenex.hereapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.custom.SpinnerDistanzeAdapter;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.models.RadiusSpinnerItem;
import com.dalmenex.hereapp.perdemo.PerDemoMapsActivity;
import com.dalmenex.hereapp.pointag.MapsDefinitionActivity;
import com.dalmenex.hereapp.utils.CSUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screen (place, categories, radius, date, saved criteria) and its results. */
public class SearchTest extends HereAppTestBase {
    /**
     * The toast shown when no pointag matches. cerca waits for it as the other possible outcome.
     */
    private static final String NESSUNO = "Nessun pointag trovato";
    private Token organizzatore;

    @Before
    public void preparaDati() {
        MapPickerTest.permessi();
        ShadowGeocoderFisso.risponde("Via Roma 1", "Torino", 45.07, 7.68);
        organizzatore = utente("org@here.it", "segreta1");
    }

    /** A paid pointag, as the search finds them, dataEvento days from today. */
    static Pointag pointag(String nome, int categoria, double lat, double lon, int giorni) {
        Pointag p = new Pointag();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, giorni);
        p.dataEvento = CSUtil.dateToString(c.getTime());
        p.eveNome = nome;
        p.idCategoria = categoria;
        p.eveLat = lat;
        p.eveLon = lon;
        p.paid = true;
        return p;
    }

    private MainActivity apriRicerca() throws Exception {
        // Logs in as a separate searching user, then opens the search from the menu and waits for
        // its screen.
        MainActivity act = avviaConLogin("cerca@here.it", "segreta1");
        menu(act, R.id.action_cerca);
        attendiSchermo(act, "POINTAGCERCA");
        return act;
    }

    /**
     * Simulates a GPS fix stamped with the current time. Then it idles the main looper so the
     * screen's location callback runs and fills in the address.
     */
    private static void posizioneAttuale(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CheckBox categoria(View schermo, String nome) {
        ListView lv = schermo.findViewById(R.id.listView);
        for (int i = 0; i < lv.getCount(); i++) {
            // Rows are built through the adapter with no convert view, so this works even when the
            // ListView has laid out no children. If no row carries the name, the AssertionError
            // fails the test.
            View riga = lv.getAdapter().getView(i, null, lv);
            if (((TextView) riga.findViewById(R.id.textNome)).getText().toString().equals(nome)) {
                return riga.findViewById(R.id.checkBox);
            }
        }
        throw new AssertionError("categoria non in elenco: " + nome);
    }

    /** Clicks Cerca and returns the PUNTI of the results map it opens, or null after the "none" toast. */
    private static String cerca(MainActivity act, View schermo) throws Exception {
        // Clears old toasts so an earlier "none found" cannot satisfy the wait.
        // getNextStartedActivity also consumes the intent for the next call.
        ShadowToast.reset();
        schermo.findViewById(R.id.buttonCerca).performClick();
        attendi(() -> shadowOf(act).peekNextStartedActivity() != null || NESSUNO.equals(ShadowToast.getTextOfLatestToast()));
        Intent i = shadowOf(act).getNextStartedActivity();
        if (i == null) return null;
        assertEquals(PerDemoMapsActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("PUNTI");
    }

    @Test
    public void ricercaDallaPosizioneApreLaMappaRisultatiONessunoTrovato() throws Exception {
        // The event is 0.02° of longitude east of the user, about 1.57 km at latitude 45°. The
        // radius at spinner index 2 reaches it, while index 0's does not.
        server.addPointag(organizzatore, pointag("Mercatino", 3, 45.07, 7.70, 0));
        MainActivity act = apriRicerca();
        View v = schermo(act, "POINTAGCERCA").getView();
        posizioneAttuale(45.07, 7.68);
        assertEquals("Via Roma 1", ((EditText) v.findViewById(R.id.editIndirizzo)).getText().toString());

        categoria(v, "Markets").performClick();
        ((Spinner) v.findViewById(R.id.spinnerRadius)).setSelection(2);
        String punti = cerca(act, v);
        assertTrue(punti.contains("Mercatino"));
        // The found JSON opens a real results map with no position. An event with no votes shows
        // an average of 0.0.
        PerDemoMapsActivity mappa = Robolectric.buildActivity(PerDemoMapsActivity.class,
                new Intent().putExtra("PUNTI", punti).putExtra("POSIZIONEATTUALE", "")).setup().get();
        shadowOf(mappa.getMainLooper()).idle();
        assertEquals("Voto medio: 0.0", ResultsMapTest.testo(ResultsMapTest.dettaglio(mappa, 0), R.id.textDemo06));

        ((Spinner) v.findViewById(R.id.spinnerRadius)).setSelection(0);
        assertNull(cerca(act, v));
    }

    @Test
    public void luogoScrittoPassaPerLaMappa() throws Exception {
        server.addPointag(organizzatore, pointag("Sagra", 5, 41.9, 12.5, 0));
        MainActivity act = apriRicerca();
        View v = schermo(act, "POINTAGCERCA").getView();
        v.findViewById(R.id.buttonMap).performClick();
        // With neither address nor locality, the map button shows the address error dialog instead
        // of opening the map.
        assertEquals(act.getString(R.string.dialog_address_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The geocoder now answers with Rome's coordinates but the city "Torino". After the map's
        // OK, the locality field shows "Torino" from the geocoded result, not the typed "Roma".
        ShadowGeocoderFisso.risponde("Via Roma 1", "Torino", 41.9, 12.5);
        ((EditText) v.findViewById(R.id.editLocalita)).setText("Roma");
        v.findViewById(R.id.buttonMap).performClick();
        assertEquals(150, shadowOf(act).peekNextStartedActivityForResult().requestCode);
        Intent richiesta = shadowOf(act).getNextStartedActivity();
        MapsDefinitionActivity mappa = Robolectric.buildActivity(MapsDefinitionActivity.class, richiesta).setup().get();
        shadowOf(mappa.getMainLooper()).idle();
        mappa.findViewById(R.id.buttonOk).performClick();
        // The map's result intent is handed back to MainActivity by hand, under request code 150.
        shadowOf(act).receiveResult(richiesta, Activity.RESULT_OK, shadowOf(mappa).getResultIntent());
        assertEquals("Torino", ((EditText) v.findViewById(R.id.editLocalita)).getText().toString());

        v.findViewById(R.id.buttonTutteCategorie).performClick();
        // The Rome event is found, so the search uses the point confirmed on the map.
        assertTrue(cerca(act, v).contains("Sagra"));
    }

    @Test
    public void soloLeCategorieSpuntateOTutte() throws Exception {
        server.addPointag(organizzatore, pointag("Mercatino", 3, 45.07, 7.68, 0));
        server.addPointag(organizzatore, pointag("Degustazione", 5, 45.07, 7.68, 0));
        MainActivity act = apriRicerca();
        View v = schermo(act, "POINTAGCERCA").getView();
        posizioneAttuale(45.07, 7.68);

        // Checking only "Food and wine" finds the category 5 event and leaves out the category 3
        // one.
        categoria(v, "Food and wine").performClick();
        String punti = cerca(act, v);
        assertTrue(punti.contains("Degustazione"));
        assertFalse(punti.contains("Mercatino"));

        v.findViewById(R.id.buttonTutteCategorie).performClick();
        // The idle lets the "all categories" change reach the checkboxes before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(categoria(v, "Markets").isChecked());
        punti = cerca(act, v);
        assertTrue(punti.contains("Degustazione") && punti.contains("Mercatino"));
    }

    @Test
    public void dataPassataRifiutataDataFuturaFiltraLaRicerca() throws Exception {
        server.addPointag(organizzatore, pointag("Oggi", 3, 45.07, 7.68, 0));
        server.addPointag(organizzatore, pointag("Dopodomani", 3, 45.07, 7.68, 2));
        MainActivity act = apriRicerca();
        View v = schermo(act, "POINTAGCERCA").getView();
        posizioneAttuale(45.07, 7.68);
        TextView data = v.findViewById(R.id.textDataRicerca);

        // A date in the past is refused with a toast. The field stays empty and the picker dialog
        // stays open.
        scegliData(data, -1);
        assertEquals(act.getString(R.string.pointtag_ricerca_data_errata), ShadowToast.getTextOfLatestToast());
        assertEquals("", data.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Calendar domani = scegliData(data, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Calendar.MONTH counts from 0, hence the +1 in the expected dd/MM/yyyy text.
        assertEquals(String.format("%02d/%02d/%04d", domani.get(Calendar.DAY_OF_MONTH), domani.get(Calendar.MONTH) + 1,
                domani.get(Calendar.YEAR)), data.getText().toString());
        String punti = cerca(act, v);
        assertTrue(punti.contains("Dopodomani"));
        // The quotes match the JSON name value exactly. The event two days ahead is found while
        // today's is not.
        assertFalse(punti.contains("\"Oggi\""));
    }

    /**
     * Opens the picker from the field, sets the date giorni days from today and confirms it.
     * Returns that calendar so the caller can build the expected text.
     */
    private static Calendar scegliData(TextView data, int giorni) {
        data.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, giorni);
        ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.findViewById(R.id.buttonConferma).performClick();
        return c;
    }

    @Test
    public void criteriSalvatiRipristinatiAllaRiapertura() throws Exception {
        server.addPointag(organizzatore, pointag("Mercatino", 3, 45.07, 7.70, 0));
        MainActivity act = apriRicerca();
        View v = schermo(act, "POINTAGCERCA").getView();
        posizioneAttuale(45.07, 7.68);
        categoria(v, "Markets").performClick();
        categoria(v, "Food and wine").performClick();
        ((Spinner) v.findViewById(R.id.spinnerRadius)).setSelection(2);
        // The search is run before leaving because the criteria are checked afterwards, on a
        // freshly reopened search screen.
        cerca(act, v);

        menu(act, R.id.action_miei_pointag);
        attendiSchermo(act, "MIEIPOINTAG");
        menu(act, R.id.action_cerca);
        attendiSchermo(act, "POINTAGCERCA");
        View r = schermo(act, "POINTAGCERCA").getView();
        // Idles the main looper so the reopened screen finishes restoring its fields before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Via Roma 1", ((EditText) r.findViewById(R.id.editIndirizzo)).getText().toString());
        assertEquals("Torino", ((EditText) r.findViewById(R.id.editLocalita)).getText().toString());
        assertEquals(2, ((Spinner) r.findViewById(R.id.spinnerRadius)).getSelectedItemPosition());
        assertTrue(categoria(r, "Markets").isChecked() && categoria(r, "Food and wine").isChecked());
        assertFalse(categoria(r, "Music").isChecked());
        assertTrue(cerca(act, r).contains("Mercatino"));
    }

    @Test
    public void raggiNonRipetutiAlRitornoEElencoNuovoDelleDistanze() throws Exception {
        MainActivity act = apriRicerca();
        menu(act, R.id.action_impostazioni);
        attendiSchermo(act, "IMPOSTAZIONI");
        // Going back from settings returns to the search screen. The radius spinner must still
        // have 9 items, not a repeated list.
        act.getFragmentManager().popBackStackImmediate();
        attendiSchermo(act, "POINTAGCERCA");
        Spinner raggi = schermo(act, "POINTAGCERCA").getView().findViewById(R.id.spinnerRadius);
        assertEquals(9, raggi.getAdapter().getCount());

        ArrayList<RadiusSpinnerItem> due = new ArrayList<>();
        for (int metri : new int[] {300, 800}) {
            RadiusSpinnerItem item = new RadiusSpinnerItem();
            item.radius = metri;
            due.add(item);
        }
        ((SpinnerDistanzeAdapter) raggi.getAdapter()).setData(due);
        assertEquals(2, raggi.getAdapter().getCount());
        assertEquals(800, ((RadiusSpinnerItem) raggi.getAdapter().getItem(1)).radius);
    }

    @Test
    public void rispostaVuotaDellaRicercaNonApreLaMappa() throws Exception {
        MainActivity act = apriRicerca();
        View v = schermo(act, "POINTAGCERCA").getView();
        posizioneAttuale(45.07, 7.68);
        // The backend is silenced before Cerca. After the task finishes, no results map may have
        // been started.
        backendMuto();
        v.findViewById(R.id.buttonCerca).performClick();
        attendiTask();
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
