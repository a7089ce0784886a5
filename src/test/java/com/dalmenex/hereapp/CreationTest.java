/*
 * Drives the pointag creation screen end to end through MainActivity. Each test opens the screen
 * from the menu and fills the form. It answers the map and file pickers by handing back results
 * for the request codes the fragment starts them with. It then checks the outcome on the backend
 * through the same HTTP calls the app makes. The static helpers at the bottom carry that flow, and
 * each one waits with attendi instead of assuming the AsyncTasks have already answered.
 */
package com.dalmenex.hereapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmenex.hereapp.apimodels.PointagListResult;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.models.PointagDoc;
import com.dalmenex.hereapp.pointag.PoinTagCreationFragment;
import com.dalmenex.hereapp.strypepay.StrypePayActivity;
import com.dalmenex.hereapp.viewers.PdfViewersActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The creation screen, from the form to the save, the upload and the payment or my pointags. */
public class CreationTest extends HereAppTestBase {

    @Test
    public void creaGratuitoPoiPointagConFileVaAlPagamento() throws Exception {
        MainActivity act = avviaConLogin("carla@example.com", "segreta1");
        Token t = impostazioni().get_token();
        // Every geocoder lookup in this test gets this one place, so both the event and the
        // notification addresses resolve to it.
        ShadowGeocoderFisso.risponde("Via Roma 1", "Milano", 45.46, 9.19);

        // A new user has not spent the free pointag, so the price list answers with the free-event
        // toast.
        PoinTagCreationFragment f = nuovo(act, "Puoi inserire un evento gratuito");
        compila(f, "Sagra del paese");
        // The map's answer for the event fills the notification address from the geocoder, and the
        // cost stays free.
        luogo(act, R.id.buttonPosition, 45.46, 9.19, 450);
        assertEquals("Via Roma 1", testo(f, R.id.editIndirizzoNotifica));
        assertEquals("Costo: gratuito", testo(f, R.id.labelCosto));
        // A free pointag skips the payment screen and is saved already marked paid.
        f.getView().findViewById(R.id.buttonCrea).performClick();
        attendiSchermo(act, "MIEIPOINTAG");
        Pointag gratis = miei(t).get(0);
        assertTrue(gratis.paid);
        // The hashtag is the name with its spaces removed and a leading #: "Sagra del paese"
        // becomes "#Sagradelpaese".
        assertEquals("#Sagradelpaese", gratis.hashtag);

        // The free pointag is now spent, so the price list answers with the already-published
        // toast and the form shows the base price.
        f = nuovo(act, "Evento gratuito già pubblicato");
        assertEquals("Costo: € 2.21", testo(f, R.id.labelCosto));
        compila(f, "Mostra");
        ((EditText) f.getView().findViewById(R.id.editIndirizzo)).setText("Via dei Frantoi 7");
        ((EditText) f.getView().findViewById(R.id.editLocalita)).setText("Spoleto");
        ((EditText) f.getView().findViewById(R.id.editNazione)).setText("Italia");
        // A separate map point for the notification raises the cost from 2.21 to 3.11; copying the
        // event place over it brings it back to 2.21.
        luogo(act, R.id.buttonPositionNotifica, 45.46, 9.19, 450);
        assertEquals("Costo: € 3.11", testo(f, R.id.labelCosto));
        f.getView().findViewById(R.id.buttonCopyNotifica).performClick();
        assertEquals("Costo: € 2.21", testo(f, R.id.labelCosto));
        // One image and two documents; programma's bytes start with a PDF header.
        byte[] foto = {1, 2, 3}, programma = "%PDF-1.4".getBytes(StandardCharsets.US_ASCII), inno = {9, 8};
        // Images take no description, so null skips the description dialog.
        scegli(act, R.id.buttonAddImage, file("foto.png", foto), null);
        scegli(act, R.id.buttonAddFile, file("programma.pdf", programma), "Programma");
        scegli(act, R.id.buttonAddFile, file("inno.mp3", inno), "Inno");
        // The image is counted apart: three files chosen, two documents reported.
        assertEquals("2 documenti allegati", testo(f, R.id.textNrFiles));
        f.getView().findViewById(R.id.buttonCrea).performClick();

        // 510 is the request code of the payment screen; the pointag is saved before it starts, so
        // it already exists unpaid with the price sent as importo.
        Intent pagamento = avviata(act, 510);
        assertEquals(StrypePayActivity.class.getName(), pagamento.getComponent().getClassName());
        // Index 1 because the free pointag saved in the first half comes first.
        Pointag salvato = miei(t).get(1);
        assertEquals(salvato.pointagId, pagamento.getLongExtra("pointagid", 0));
        assertEquals(2.21, pagamento.getDoubleExtra("importo", 0), 0);
        assertEquals(2.21, salvato.price, 0);
        assertFalse(salvato.paid);
        // The notification address equals the event's because the place was copied before saving;
        // eveLat still holds the map answer's latitude.
        assertEquals(Arrays.asList("Via dei Frantoi 7", "Spoleto", "Italia", "Via dei Frantoi 7", 45.46),
                Arrays.asList(salvato.eveIndirizzo, salvato.eveLocalita, salvato.eveNazione, salvato.notIndirizzo, salvato.eveLat));
        // Uploaded files are stored as the pointag id, a dash and the picked name; file(String)
        // fetches each one back so its bytes can be compared.
        String id = salvato.pointagId + "-";
        assertEquals(id + "foto.png", salvato.fileImmagine.Name);
        assertEquals(Arrays.asList(id + "programma.pdf", id + "inno.mp3"),
                Arrays.asList(salvato.documenti.get(0).Name, salvato.documenti.get(1).Name));
        assertEquals("Programma", salvato.documenti.get(0).Descrizione);
        assertArrayEquals(foto, file(id + "foto.png"));
        assertArrayEquals(programma, file(id + "programma.pdf"));
        assertArrayEquals(inno, file(id + "inno.mp3"));
    }

    @Test
    public void modificaPointagNonPagatoVedeEdEliminaIlDocumento() throws Exception {
        // The user and its pointag are put straight into the backend before the app starts, so the
        // fragment loads them as existing data.
        Token t = utente("dario@example.com", "segreta1");
        // With the free pointag spent, the edited one has a price, which is why the button reads
        // Paga.
        usaGratuito(t);
        Pointag p = PaymentTest.nonPagato("Fiera");
        long id = server.addPointag(t, p);
        PointagDoc doc = new PointagDoc();
        doc.Name = id + "-programma serata.pdf";
        doc.Descrizione = "Guida";
        // The document exists only on the server through addFile below, so viewing it must produce
        // a local copy whose path reaches PdfViewersActivity in PREVNMF.
        doc.isFromWeb = true;
        p.documenti.add(doc);
        byte[] guida = "%PDF-guida".getBytes(StandardCharsets.US_ASCII);
        server.addFile(doc.Name, guida);
        ShadowGeocoderFisso.risponde("Via Roma 1", "Milano", 45.46, 9.19);

        MainActivity act = avviaConLogin("dario@example.com", "segreta1");
        PoinTagCreationFragment f = PaymentTest.modifica(act, 1);
        assertEquals("Fiera", testo(f, R.id.editNome));
        assertEquals("Paga", testo(f, R.id.buttonCrea));
        ListView lista = (ListView) f.getView().findViewById(R.id.listFiles);
        // performItemClick needs a row view, so one is built from the adapter; the tap opens the
        // document's dialog.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonVisualizza).performClick();
        Intent[] vista = new Intent[1];
        // The viewer is started without a request code, so it shows up on the plain
        // started-activity queue, once the file has been fetched.
        attendi(() -> (vista[0] = shadowOf(act).getNextStartedActivity()) != null);
        assertEquals(PdfViewersActivity.class.getName(), vista[0].getComponent().getClassName());
        assertArrayEquals(guida, Files.readAllBytes(new File(vista[0].getStringExtra("PREVNMF")).toPath()));

        // The same dialog is opened again, this time to delete; with no documents left the counter
        // falls back to its empty label.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonElimina).performClick();
        assertEquals("Aggiungi documenti", testo(f, R.id.textNrFiles));
        ((EditText) f.getView().findViewById(R.id.editIndirizzo)).setText("Via Tasso 12");
        ((EditText) f.getView().findViewById(R.id.editIndirizzoNotifica)).setText("Via Tasso 12");
        // Saving from the menu still ends at the payment screen with the same id, because the
        // pointag stays unpaid.
        menu(act, R.id.action_salva);
        assertEquals(id, avviata(act, 510).getLongExtra("pointagid", 0));
        assertEquals(Arrays.asList("Via Tasso 12", "Via Tasso 12"), Arrays.asList(miei(t).get(1).eveIndirizzo, miei(t).get(1).notIndirizzo));
        assertTrue(miei(t).get(1).documenti.isEmpty());
        // Deleting the document also removed the stored file: the backend no longer answers 200
        // for its name, so file returns null.
        assertNull(file(doc.Name));
    }

    @Test
    public void moduloDateOraCopiaLuogoEControlli() throws Exception {
        MainActivity act = avviaConLogin("ezio@example.com", "segreta1");
        PoinTagCreationFragment f = nuovo(act, "Puoi inserire un evento gratuito");
        View v = f.getView();

        // No address has been typed, so the map search shows the not-found alert and starts no map
        // screen.
        v.findViewById(R.id.buttonMap).performClick();
        assertEquals("Indirizzo non trovato", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(act).peekNextStartedActivityForResult());
        // An empty form is stopped by this toast before any request is made.
        v.findViewById(R.id.buttonCrea).performClick();
        assertEquals("Compila correttamente i campi", ShadowToast.getTextOfLatestToast());

        v.findViewById(R.id.editData).performClick();
        // DatePicker months count from zero, so month 2 shows as 03 in the field once confirmed.
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2030, 2, 4);
        d.findViewById(R.id.buttonConferma).performClick();
        assertEquals("04/03/2030", testo(f, R.id.editData));
        // The notification date is set seven days before the event date.
        assertEquals("25/02/2030", testo(f, R.id.textDataNotifica));
        v.findViewById(R.id.editOraInizio).performClick();
        d = ShadowDialog.getLatestDialog();
        ((TimePicker) d.findViewById(R.id.timePicker)).setHour(9);
        ((TimePicker) d.findViewById(R.id.timePicker)).setMinute(5);
        d.findViewById(R.id.buttonConferma).performClick();
        assertEquals("09:05", testo(f, R.id.editOraInizio));
        // The picker reopens on the time chosen before, not on the current time.
        v.findViewById(R.id.editOraInizio).performClick();
        TimePicker riaperto = ShadowDialog.getLatestDialog().findViewById(R.id.timePicker);
        assertEquals(9, riaperto.getHour());
        assertEquals(5, riaperto.getMinute());

        ((EditText) v.findViewById(R.id.editIndirizzo)).setText("Via Po 2");
        ((EditText) v.findViewById(R.id.editLocalita)).setText("Torino");
        // Copy fills the notification address and locality from the event fields.
        v.findViewById(R.id.buttonCopyNotifica).performClick();
        assertEquals("Via Po 2", testo(f, R.id.editIndirizzoNotifica));
        assertEquals("Torino", testo(f, R.id.editLocalitaNotifica));

        compila(f, "Fiera");
        // Name and category are now set but no map answer has verified the place, so the save
        // stops with this message and the button is enabled again.
        v.findViewById(R.id.buttonCrea).performClick();
        assertEquals("Il luogo dell'evento non è stato verificato.\nUtilizzare il pulsante Mappa o Pinpoint per cercare sulla mappa.\nSalvataggio annullato",
                testo(ShadowDialog.getLatestDialog(), R.id.textMessage));
        assertTrue(v.findViewById(R.id.buttonCrea).isEnabled());

        // Once the geocoder answers, the place check passes and the save goes on to the upload.
        ShadowGeocoderFisso.risponde("Via Po 2", "Torino", 45.07, 7.68);
        File perso = file("perso.pdf", new byte[] {1});
        scegli(act, R.id.buttonAddFile, perso, "Perso");
        // The chosen file is deleted before saving, so reading it for the upload fails, the
        // upload-error dialog appears and the button stays enabled for another try.
        assertTrue(perso.delete());
        v.findViewById(R.id.buttonCrea).performClick();
        attendi(() -> "Errore nel caricamento dei file".equals(testo(ShadowDialog.getLatestDialog(), R.id.textMessage)));
        assertTrue(v.findViewById(R.id.buttonCrea).isEnabled());
    }

    @Test
    public void risposteVuoteDelListinoEDelSalvataggio() throws Exception {
        MainActivity act = avviaConLogin("fede@example.com", "segreta1");
        ShadowGeocoderFisso.risponde("Via Roma 1", "Milano", 45.46, 9.19);
        PoinTagCreationFragment f = nuovo(act, "Puoi inserire un evento gratuito");
        compila(f, "Fiera");
        luogo(act, R.id.buttonPosition, 45.46, 9.19, 450);

        // From here on every backend call gets 200 with an empty body.
        backendMuto();
        f.getView().findViewById(R.id.editData).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2030, 2, 4);
        d.findViewById(R.id.buttonConferma).performClick();
        // A new date asks the price list again; an empty answer gives the already-published toast,
        // not the free one.
        attendi(() -> "Evento gratuito già pubblicato".equals(ShadowToast.getTextOfLatestToast()));
        f.getView().findViewById(R.id.buttonCrea).performClick();
        // An empty save answer shows the save-problem message and enables the button again.
        attendi(() -> act.getString(R.string.pointag_creato_problemi_salvataggio).equals(testo(ShadowDialog.getLatestDialog(), R.id.textMessage)));
        assertTrue(f.getView().findViewById(R.id.buttonCrea).isEnabled());
    }

    // ---- shared by the pointag tests

    /** Opens the creation screen from the menu and waits for the price list's answer. */
    static PoinTagCreationFragment nuovo(MainActivity act, String avviso) throws Exception {
        menu(act, R.id.action_add);
        // The toast shows which price-list answer arrived, so waiting for it keeps the form from
        // being used before its price is known.
        attendi(() -> schermo(act, "POINTAGCREA") != null && avviso.equals(ShadowToast.getTextOfLatestToast()));
        return (PoinTagCreationFragment) schermo(act, "POINTAGCREA");
    }

    /**
     * Sets the name and picks category index 1, the two fields the save checks before the place.
     */
    static void compila(PoinTagCreationFragment f, String nome) {
        ((EditText) f.getView().findViewById(R.id.editNome)).setText(nome);
        ((Spinner) f.getView().findViewById(R.id.spinnerCateg)).setSelection(1);
    }

    /**
     * Works on either a Dialog or a Fragment; a missing view yields "" instead of throwing, so
     * attendi conditions can poll a dialog that is not built yet.
     */
    static String testo(Object schermo, int id) {
        View v = schermo instanceof Dialog ? ((Dialog) schermo).findViewById(id) : ((android.app.Fragment) schermo).getView().findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** The last activity started for a result, once it is the one with this request code. */
    static Intent avviata(Activity act, int codice) throws Exception {
        attendi(() -> {
            IntentForResult r = shadowOf(act).peekNextStartedActivityForResult();
            return r != null && r.requestCode == codice;
        });
        // peek leaves the request queued while waiting; get removes it, so the next avviata sees
        // the request after it.
        return shadowOf(act).getNextStartedActivityForResult().intent;
    }

    /** Taps a map button and answers as the map screen does (point and radius). */
    static void luogo(MainActivity act, int bottone, double lat, double lon, int raggio) throws Exception {
        schermo(act, "POINTAGCREA").getView().findViewById(bottone).performClick();
        // 100 for the event map and 200 for the notification map; any other button also expects
        // 200.
        Intent mappa = avviata(act, bottone == R.id.buttonPosition ? 100 : 200);
        // The fragment reads the point from LAT and LNG and the radius from RETEVTYPE.
        shadowOf(act).receiveResult(mappa, Activity.RESULT_OK,
                new Intent().putExtra("LAT", lat).putExtra("LNG", lon).putExtra("RETEVTYPE", raggio));
    }

    /** Taps a pick button, answers with the file and fills the description dialog of a document. */
    static void scegli(MainActivity act, int bottone, File file, String descrizione) throws Exception {
        schermo(act, "POINTAGCREA").getView().findViewById(bottone).performClick();
        // 300 for documents; any other button expects 400, the image picker's code.
        Intent scelta = avviata(act, bottone == R.id.buttonAddFile ? 300 : 400);
        shadowOf(act).receiveResult(scelta, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        if (descrizione != null) {
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.editDescri)).setText(descrizione);
            d.findViewById(R.id.button_allega).performClick();
            // Waiting for the dialog to close keeps the next pick from starting while this
            // document is still being attached.
            attendi(() -> !d.isShowing());
        }
    }

    static File file(String nome, byte[] contenuto) throws IOException {
        // The file goes in the app's cache dir so the picker result can point at it with a file
        // Uri; a file with the same name is overwritten.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), nome);
        Files.write(f.toPath(), contenuto);
        return f;
    }

    /**
     * Creates or resizes the file to exactly lunghezza bytes without writing content, so a large
     * size costs no test data.
     */
    static File file(String nome, long lunghezza) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), nome);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(lunghezza);
        }
        return f;
    }

    /** A request to the backend as the app makes it; null when it does not answer 200. */
    static byte[] file(String nomeSalvato) throws IOException {
        // The name is URL-encoded because saved names can hold spaces, as in the edited document's
        // "programma serata.pdf".
        return backend("POST", "PointagFile?value=" + URLEncoder.encode(nomeSalvato, "UTF-8"), null, "");
    }

    static List<Pointag> miei(Token t) throws IOException {
        // Lists the user's pointags through the token headers; the tests index into elenco in the
        // order the backend returns it.
        return new Gson().fromJson(new String(backend("GET", "Pointag", t, null), StandardCharsets.UTF_8), PointagListResult.class).elenco;
    }

    /** The user's one free pointag, spent as the app spends it (price -1). */
    static void usaGratuito(Token t) throws IOException {
        Pointag p = new Pointag();
        p.eveNome = "Gratuito";
        // A price of -1 marks the free pointag; the backend must answer result true, or the setup
        // fails here.
        p.price = -1;
        assertTrue(new String(backend("POST", "Pointag", t, new Gson().toJson(p)), StandardCharsets.UTF_8).contains("\"result\":true"));
    }
}
