/*
 * Tests the "my pointags" screen of MainActivity against the test backend from HereAppTestBase.
 * Each test creates users and pointags on the server, logs in and polls with attendi until the
 * list adapter holds the expected rows. Rows are tapped through tocca, which returns the latest
 * dialog. The static helpers pointag, elenco, testoRiga and tocca are also used by PaymentTest. An
 * @After hook clears the Facebook and Google test accounts, because they are static and would
 * otherwise log the next test in.
 */
package com.dalmenex.hereapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.models.Pointag;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My pointags, their tap dialog, delete and share by login type; help overlays of my pointags and creation. */
public class MieiPointagTest extends HereAppTestBase {

    @After
    public void esciDagliAccount() {
        // The test accounts are static on LoginManager and SignInHubActivity, so clearing them
        // stops one test's social login from reaching another.
        LoginManager.setTestAccount(null);
        SignInHubActivity.setTestAccount(null, null, null);
    }

    @Test
    public void elencoTapEliminaFinoAlMessaggioVuoto() throws Exception {
        // utente returns the token that addPointag takes as the owner of each pointag added below.
        Token t = utente("anna@example.com", "segreta1");
        server.addPointag(t, pointag("Mercato", "2099-05-01", false));
        server.addPointag(t, pointag("Concerto", "2020-05-01", true));
        MainActivity act = avviaConLogin("anna@example.com", "segreta1");
        attendi(() -> elenco(act).getAdapter().getCount() == 2);
        // Mercato was added first and is expected in row 0, so the list order must keep it ahead
        // of Concerto.
        assertEquals("Mercato", testoRiga(act, 0, R.id.textNome));
        assertEquals("Voto medio: 0.0", testoRiga(act, 0, R.id.textPunteggio));

        Dialog d = tocca(act, 0);
        // Mercato is future and unpaid: its dialog hides Visualizza and offers Modifica.
        assertEquals(View.GONE, d.findViewById(R.id.buttonVisualizza).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.buttonModifica).getVisibility());
        d.findViewById(R.id.buttonElimina).performClick();
        // The delete goes to the backend and the list reloads asynchronously, so the test polls
        // for one row instead of asserting at once.
        attendi(() -> elenco(act).getAdapter().getCount() == 1);
        assertEquals("Pointag eliminato", ShadowToast.getTextOfLatestToast());

        d = tocca(act, 0);
        // Concerto is past and paid, so its dialog shows the reverse: Visualizza shown, Modifica
        // hidden.
        assertEquals(View.VISIBLE, d.findViewById(R.id.buttonVisualizza).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.buttonModifica).getVisibility());
        d.findViewById(R.id.buttonElimina).performClick();
        View vuoto = schermo(act, "MIEIPOINTAG").getView().findViewById(R.id.textNoPointag);
        // Once the last row is deleted the empty-list message becomes visible; the test waits on
        // that view, then checks the count is zero.
        attendi(() -> vuoto.getVisibility() == View.VISIBLE);
        assertEquals(0, elenco(act).getAdapter().getCount());
    }

    @Test
    public void risposteVuoteDiEliminaEdElencoSvuotanoLaLista() throws Exception {
        server.addPointag(utente("bea@example.com", "segreta1"), pointag("Mercato", "2099-05-01", false));
        MainActivity act = avviaConLogin("bea@example.com", "segreta1");
        attendi(() -> elenco(act).getAdapter().getCount() == 1);
        // The backend is muted only after the list has loaded, so only the delete and the reload
        // after it get empty answers.
        backendMuto();
        tocca(act, 0).findViewById(R.id.buttonElimina).performClick();
        attendi(() -> elenco(act).getAdapter().getCount() == 0);
        // An empty delete answer shows the failure toast, and the empty reload still clears the
        // list.
        assertEquals(act.getString(R.string.miei_pointag_eliminato_nobuono), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void condivisioneSegueIlTipoDiLogin() throws Exception {
        LoginData fb = new LoginData();
        fb.UserType = "F";
        fb.SocialId = "fb-1";
        // addUser returns the owner token for a social user, so the pointag belongs to the
        // Facebook account with SocialId fb-1.
        server.addPointag(server.addUser(fb), pointag("Festa", "2099-06-01", true));
        LoginManager.setTestAccount("fb-1");
        MainActivity act = avvia(null);
        // With the Facebook test account set, the login button logs in with no further screen.
        schermo(act, "LOGIN").getView().findViewById(R.id.login_button).performClick();
        condividi(act);
        // For a Facebook user, sharing posts directly and reports it by toast; no intent is
        // started.
        assertEquals("Pubblicato su Facebook", ShadowToast.getTextOfLatestToast());

        LoginData g = new LoginData();
        g.UserType = "G";
        g.SocialId = "g-1";
        server.addPointag(server.addUser(g), pointag("Sagra", "2099-06-01", true));
        SignInHubActivity.setTestAccount("g-1", "gino@example.com", "Gino");
        MainActivity act2 = avvia(null);
        schermo(act2, "LOGIN").getView().findViewById(R.id.sign_in_button).performClick();
        // Google sign-in starts an activity; the test builds SignInHubActivity from that intent
        // and hands its result back through receiveResult, in place of the system.
        Intent accesso = shadowOf(act2).getNextStartedActivity();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, accesso).setup().get();
        shadowOf(act2).receiveResult(accesso, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        condividi(act2);
        Intent google = shadowOf(act2).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, google.getAction());
        // For a Google user, sharing starts ACTION_SEND whose text carries the pointag's hashtag,
        // which pointag builds as "#" plus the name.
        assertTrue(google.getStringExtra(Intent.EXTRA_TEXT).contains("#Sagra"));

        server.addPointag(utente("eva@example.com", "segreta1"), pointag("Mostra", "2099-06-01", true));
        MainActivity act3 = avviaConLogin("eva@example.com", "segreta1");
        condividi(act3);
        Intent email = shadowOf(act3).getNextStartedActivity();
        // For an email login, sharing starts an email intent whose subject is the pointag name.
        assertEquals("message/rfc822", email.getType());
        assertEquals("Mostra", email.getStringExtra(Intent.EXTRA_SUBJECT));

        Dialog d = tocca(act3, 0);
        // Mostra is paid and in the future, and its dialog offers neither Modifica nor Elimina,
        // only Visualizza.
        assertEquals(View.GONE, d.findViewById(R.id.buttonModifica).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.buttonElimina).getVisibility());
        d.findViewById(R.id.buttonVisualizza).performClick();
        attendiSchermo(act3, "POINTAGCREA");
        View crea = schermo(act3, "POINTAGCREA").getView();
        assertEquals("Mostra", ((TextView) crea.findViewById(R.id.editNome)).getText().toString());
        // Visualizza opens the creation screen read-only: the name is filled but disabled, and the
        // create button is invisible, not gone.
        assertFalse(crea.findViewById(R.id.editNome).isEnabled());
        assertEquals(View.INVISIBLE, crea.findViewById(R.id.buttonCrea).getVisibility());
    }

    @Test
    public void guideDeiMieiPointagEDelNuovoPointag() throws Exception {
        MainActivity act = avviaConLogin("ugo@example.com", "segreta1");
        // The first login shows the list's help overlay, and walking it through sets the help_miei
        // flag in the settings.
        guida(act, "MIEIPOINTAG", R.string.help_miei_pointag_add, R.string.help_miei_pointag_cerca, R.string.help_miei_pointag_menu);
        assertTrue(impostazioni().isHelp_miei());
        // The add action opens the creation screen, whose own overlay has four steps and sets
        // help_add.
        menu(act, R.id.action_add);
        attendiSchermo(act, "POINTAGCREA");
        guida(act, "POINTAGCREA", R.string.help_nuovo_pointag_miei, R.string.help_nuovo_pointag_cerca,
                R.string.help_nuovo_pointag_salva, R.string.help_nuovo_pointag_menu);
        assertTrue(impostazioni().isHelp_add());
    }

    /**
     * The overlay must be visible on arrival. Each click moves it to the next text in passi, in
     * order, and one click past the last step hides it. passi must therefore list every step: a
     * missing or extra step fails either a text check or the final GONE check.
     */
    private static void guida(MainActivity act, String schermata, int... passi) {
        View aiuto = schermo(act, schermata).getView().findViewById(R.id.helpRoot);
        assertEquals(View.VISIBLE, aiuto.getVisibility());
        for (int passo : passi) {
            aiuto.performClick();
            assertEquals(act.getString(passo), ((TextView) aiuto.findViewById(R.id.textHelp)).getText().toString());
        }
        aiuto.performClick();
        assertEquals(View.GONE, aiuto.getVisibility());
    }

    static Pointag pointag(String nome, String data, boolean pagato) {
        Pointag p = new Pointag();
        p.eveNome = nome;
        p.eveDettagli = "Dettagli di " + nome;
        p.hashtag = "#" + nome;
        // Category 1 and the derived details and hashtag are fixed, so only name, date and paid
        // state differ between test pointags.
        p.idCategoria = 1;
        p.dataEvento = data;
        p.paid = pagato;
        return p;
    }

    static ListView elenco(MainActivity act) {
        // The MIEIPOINTAG fragment is looked up on every call, so this throws if that screen is
        // not current. Callers that may run earlier check schermo for null first.
        return (ListView) schermo(act, "MIEIPOINTAG").getView().findViewById(R.id.listPointag);
    }

    static String testoRiga(MainActivity act, int pos, int id) {
        ListView lv = elenco(act);
        // The row view is built fresh from the adapter with no view to reuse, so the text is the
        // data bound to that position, whatever is on screen.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
    }

    static Dialog tocca(MainActivity act, int pos) {
        ListView lv = elenco(act);
        // The position is passed as both position and id. The dialog returned is simply the latest
        // one shown, which is taken to be the one this tap opened.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the one pointag of the list and taps its share icon. */
    private static void condividi(MainActivity act) throws Exception {
        // The screen may not exist yet after login, so the null check comes before elenco. The
        // test waits for exactly one row, since each user here owns one pointag.
        attendi(() -> schermo(act, "MIEIPOINTAG") != null && elenco(act).getAdapter().getCount() == 1);
        ListView lv = elenco(act);
        View condividi = lv.getAdapter().getView(0, null, lv).findViewById(R.id.imageShare);
        // The share icon must be visible; every caller shares a paid pointag.
        assertEquals(View.VISIBLE, condividi.getVisibility());
        condividi.performClick();
    }
}
