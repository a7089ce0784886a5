/*
 * Exercises PerDemoMapsActivity fed with a PUNTI JSON list and an optional POSIZIONEATTUALE. It
 * covers the marker labels and results list, and the DialogPointagDetail a label opens: rating,
 * star images, the documents list and its download and view actions, and sharing. mappa saves a
 * logged-in user of the given type, registers each pointag on the fake server so rating and
 * document requests find it, and starts the map. Document names are server file names added with
 * server.addFile. The Facebook test account set in the sharing test is cleared after every test.
 */
package com.dalmenex.hereapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.PassaPointagFound;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.custom.DialogPointagDetail;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.models.PointagDoc;
import com.dalmenex.hereapp.perdemo.PerDemoMapsActivity;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.dalmenex.hereapp.viewers.ImagePreviewActivity;
import com.dalmenex.hereapp.viewers.PdfViewersActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PerDemoMapsActivity's markers and list, DialogPointagDetail's rating, documents and share. */
public class ResultsMapTest extends HereAppTestBase {
    /**
     * The user's position. Most events are placed exactly here so the place-based document rule
     * passes.
     */
    private static final LatLng QUI = new LatLng(45.07, 7.68);

    @After
    public void esciDaFacebook() {
        // The test account is static state, so it is cleared to keep it from leaking into later
        // tests.
        LoginManager.setTestAccount(null);
    }

    /** The searching user logged in as pTipo, and the results map the search opens at pPosizione. */
    private PerDemoMapsActivity mappa(String pTipo, LatLng pPosizione, Pointag... punti) {
        Token t = utente("cerca@here.it", "segreta1");
        LoginData ld = new LoginData();
        ld.User = t.email;
        ld.UserType = pTipo;
        MyAppSettings s = impostazioni();
        s.set_loginData(ld);
        s.set_token(t);
        s.save();
        PassaPointagFound passa = new PassaPointagFound();
        for (Pointag p : punti) {
            server.addPointag(t, p);
            passa.points.add(p);
        }
        Gson gson = new Gson();
        // The pointags travel as Gson JSON of a PassaPointagFound in PUNTI, in the order given,
        // which is also the order of the labels read by etichetta.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PerDemoMapsActivity.class)
                .putExtra("PUNTI", gson.toJson(passa)).putExtra("POSIZIONEATTUALE", pPosizione == null ? "" : gson.toJson(pPosizione));
        PerDemoMapsActivity act = Robolectric.buildActivity(PerDemoMapsActivity.class, i).setup().get();
        shadowOf(act.getMainLooper()).idle();
        return act;
    }

    /**
     * Builds a category 3 event dated giorni days from today, open from dalle to alle. Each name
     * becomes a web document whose description is "Doc " plus that name.
     */
    static Pointag evento(String nome, double lat, double lon, int giorni, String dalle, String alle, String... documenti) {
        Pointag p = SearchTest.pointag(nome, 3, lat, lon, giorni);
        p.oraInizio = dalle;
        p.oraFine = alle;
        for (String d : documenti) {
            PointagDoc doc = new PointagDoc();
            doc.Name = d;
            doc.Descrizione = "Doc " + d;
            doc.isFromWeb = true;
            p.documenti.add(doc);
        }
        return p;
    }

    /**
     * Marker labels are the children of the first child group of the map fragment's view, one
     * TextView per pointag in PUNTI order.
     */
    private static TextView etichetta(PerDemoMapsActivity act, int n) {
        ViewGroup area = (ViewGroup) act.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        return (TextView) ((ViewGroup) area.getChildAt(0)).getChildAt(n);
    }

    static DialogPointagDetail dettaglio(PerDemoMapsActivity act, int n) {
        // Clicking a label opens the pointag's detail dialog, which is then the latest dialog.
        etichetta(act, n).performClick();
        return (DialogPointagDetail) ShadowDialog.getLatestDialog();
    }

    static String testo(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Opens the n-th document of the detail's list and presses one of its action buttons. */
    private static void documento(DialogPointagDetail d, int n, int pulsante) {
        // imageDocs is clicked only when the list zone is hidden, so a second call on the same
        // dialog does not click it again. The item click opens a further dialog whose pulsante
        // button is pressed.
        if (d.findViewById(R.id.zoneDocsList).getVisibility() != View.VISIBLE) d.findViewById(R.id.imageDocs).performClick();
        ((ListView) d.findViewById(R.id.listDocs)).performItemClick(null, n, n);
        ShadowDialog.getLatestDialog().findViewById(pulsante).performClick();
    }

    @Test
    public void mappaRisultatiDettaglioVotoEDocumentoScaricato() throws Exception {
        server.addFile("1-programma serata.pdf", new byte[] {1, 2, 3});
        PerDemoMapsActivity act = mappa("E", QUI, evento("Mercatino", 45.07, 7.68, 0, "00:00", "23:59", "1-programma serata.pdf"),
                evento("Sagra", 45.08, 7.69, 0, "00:00", "23:59"));
        assertEquals("Mercatino", etichetta(act, 0).getText().toString());
        assertEquals("Sagra", etichetta(act, 1).getText().toString());

        ListView elenco = act.findViewById(R.id.list_pt);
        assertEquals(2, elenco.getCount());
        // Picking row 1 of the list hides the list and selects the matching marker label.
        elenco.performItemClick(null, 1, 1);
        assertEquals(View.INVISIBLE, elenco.getVisibility());
        assertTrue(etichetta(act, 1).isSelected());

        DialogPointagDetail d = dettaglio(act, 0);
        assertEquals("Mercatino", testo(d, R.id.textDemo01));
        d.findViewById(R.id.imageStar4).performClick();
        // Star 4 sends a vote. As the only vote, the average label, updated asynchronously,
        // becomes the formatted 4.0.
        attendi(() -> testo(d, R.id.textDemo06).equals(String.format(act.getString(R.string.dialog_pointag_det_voto), 4.0)));

        documento(d, 0, R.id.buttonDownload);
        attendi(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast reads "Il file <path> è stato scaricato", so the path is what lies between
        // those two fixed parts.
        File scaricato = new File(toast.substring("Il file ".length(), toast.length() - " è stato scaricato".length()));
        // The leading "1" of "1-programma serata.pdf" is replaced by the event name, giving
        // "Mercatino-programma serata.pdf", and the bytes match what the server holds.
        assertEquals("Mercatino-programma serata.pdf", scaricato.getName());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(scaricato.toPath()));
    }

    @Test
    public void visualizzaApreIlVisoreDelTipo() throws Exception {
        server.addFile("1-foto.jpg", new byte[] {4, 5});
        server.addFile("1-bando.pdf", new byte[] {6});
        PerDemoMapsActivity act = mappa("E", QUI, evento("Mercatino", 45.07, 7.68, 0, "00:00", "23:59", "1-foto.jpg", "1-bando.pdf"));
        DialogPointagDetail d = dettaglio(act, 0);
        ListView docs = d.findViewById(R.id.listDocs);
        // Row 0 (the jpg) is passed back as the convert view for row 1. This checks that a
        // recycled row gets the pdf's name and icon instead of keeping the jpg's.
        View riciclata = docs.getAdapter().getView(1, docs.getAdapter().getView(0, null, docs), docs);
        assertEquals("Doc 1-bando.pdf", ((TextView) riciclata.findViewById(R.id.textNome)).getText().toString());
        assertEquals(R.drawable.pdf, shadowOf(((ImageView) riciclata.findViewById(R.id.imageType)).getDrawable()).getCreatedFromResId());

        documento(d, 0, R.id.buttonVisualizza);
        attendi(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), i.getComponent().getClassName());
        // The image viewer is opened on a local file holding the downloaded bytes {4, 5}.
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(i.getStringExtra("PREVNMF")).toPath()));

        documento(d, 1, R.id.buttonVisualizza);
        attendi(() -> shadowOf(act).peekNextStartedActivity() != null);
        i = shadowOf(act).getNextStartedActivity();
        assertEquals(PdfViewersActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("PREVNMF").endsWith("1-bando.pdf"));
    }

    @Test
    public void documentiSoloNelLuogoNelGiornoENellOra() {
        Calendar c = Calendar.getInstance();
        boolean mattina = c.get(Calendar.HOUR_OF_DAY) >= 12;
        PerDemoMapsActivity act = mappa("E", QUI,
                evento("Qui ora", 45.07, 7.68, 0, "00:00", "23:59", "1-a.pdf"),
                evento("Lontano", 45.08, 7.68, 0, "00:00", "23:59", "2-a.pdf"),
                evento("Domani", 45.07, 7.68, 1, "00:00", "23:59", "3-a.pdf"),
                evento("Altra ora", 45.07, 7.68, 0, mattina ? "00:00" : "22:00", mattina ? "01:00" : "23:00", "4-a.pdf"),
                evento("Senza documenti", 45.07, 7.68, 0, "00:00", "23:59"));
        int[] attese = {View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE};
        for (int n = 0; n < attese.length; n++) {
            assertEquals(etichetta(act, n).getText().toString(), attese[n], dettaglio(act, n).findViewById(R.id.imageDocs).getVisibility());
        }
        // With no known position, the icon stays hidden even for an event that meets every other
        // condition.
        act = mappa("E", null, evento("Posizione ignota", 45.07, 7.68, 0, "00:00", "23:59", "5-a.pdf"));
        assertEquals(View.INVISIBLE, dettaglio(act, 0).findViewById(R.id.imageDocs).getVisibility());
    }

    @Test
    public void stelleGialleFinoAlVoto() {
        int[] voti = {0, 3, 5};
        Pointag[] punti = new Pointag[voti.length];
        for (int n = 0; n < voti.length; n++) {
            punti[n] = evento("Voto " + voti[n], 45.07, 7.68, 0, "00:00", "23:59");
            punti[n].punteggio = voti[n];
        }
        PerDemoMapsActivity act = mappa("E", QUI, punti);
        int[] stelle = {R.id.imageStar1, R.id.imageStar2, R.id.imageStar3, R.id.imageStar4, R.id.imageStar5};
        for (int n = 0; n < voti.length; n++) {
            DialogPointagDetail d = dettaglio(act, n);
            for (int s = 0; s < stelle.length; s++) {
                Drawable img = ((ImageView) d.findViewById(stelle[s])).getDrawable();
                // Stars up to the score are yellow and the rest white. A score of 0 gives five
                // white stars and 5 gives five yellow ones.
                assertEquals("voto " + voti[n] + " stella " + (s + 1), s < voti[n] ? R.mipmap.star_yellow : R.mipmap.star_white,
                        shadowOf(img).getCreatedFromResId());
            }
        }
    }

    @Test
    public void condivisioneGoogleEFacebook() {
        Pointag p = evento("Mercatino", 45.07, 7.68, 0, "00:00", "23:59");
        p.hashtag = "#mercatino";
        // For user type "G", sharing starts a plain-text ACTION_SEND whose text includes the
        // hashtag.
        PerDemoMapsActivity act = mappa("G", QUI, p);
        dettaglio(act, 0).findViewById(R.id.imageShare).performClick();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("text/plain", i.getType());
        assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).contains("#mercatino"));

        LoginManager.setTestAccount("fb-1");
        // For user type "F" with a Facebook account set, sharing publishes instead. After the
        // looper is idled, the success toast is shown.
        act = mappa("F", QUI, evento("Sagra", 45.07, 7.68, 0, "00:00", "23:59"));
        dettaglio(act, 0).findViewById(R.id.imageShare).performClick();
        shadowOf(act.getMainLooper()).idle();
        assertEquals(act.getString(R.string.facebook_msg_pubblicato_ok), ShadowToast.getTextOfLatestToast());
    }
}
