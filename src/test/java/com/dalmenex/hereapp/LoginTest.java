/*
 * Covers each way into and out of the app through the login fragment, then checks what
 * MyAppSettings persisted: user, password, type and token. Facebook and Google answers come from
 * test accounts set on LoginManager and SignInHubActivity. These are cleared after every test, so
 * no account carries over. Failures are read from the message dialog, from toasts and from
 * loginStarted, which is false once an attempt has ended.
 */
package com.dalmenex.hereapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Email, Facebook and Google login, lost password, logout; the login check. */
public class LoginTest extends HereAppTestBase {

    @After
    public void ripristinaAccount() {
        // Null clears both test accounts, so a test that sets none gets social logins that do not
        // connect.
        LoginManager.setTestAccount(null);
        SignInHubActivity.setTestAccount(null, null, null);
    }

    private static View login(MainActivity act) {
        return schermo(act, "LOGIN").getView();
    }

    private static void accedi(MainActivity act, String email, String password) {
        View v = login(act);
        ((EditText) v.findViewById(R.id.editEmail)).setText(email);
        ((EditText) v.findViewById(R.id.editPassword)).setText(password);
        v.findViewById(R.id.buttonLogin).performClick();
    }

    /** Google logo -> sign-in button -> the stand-in sign-in screen -> its answer back to MainActivity. */
    private static void accediConGoogle(MainActivity act) {
        login(act).findViewById(R.id.googleImageButton).performClick();
        // The sign-in screen is built from the very intent the app started, and its result code
        // and data go back to MainActivity as if it had finished.
        ShadowActivity.IntentForResult richiesta = shadowOf(act).getNextStartedActivityForResult();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, richiesta.intent).setup().get();
        shadowOf(act).receiveResult(richiesta.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    private static String testoDialogo() {
        // Reads the latest dialog's message; it throws if that dialog has no textMessage view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)).getText().toString();
    }

    @Test
    public void loginEmailSalvaTokenEApreIMieiPointag() throws Exception {
        Token token = utente("anna@esempio.it", "segreta1");
        MainActivity act = avvia(null);

        accedi(act, "anna@esempio.it", "segreta1");
        attendiSchermo(act, "MIEIPOINTAG");

        MyAppSettings sett = impostazioni();
        assertEquals("anna@esempio.it", sett.get_loginData().User);
        assertEquals("segreta1", sett.get_loginData().Pass);
        // E marks an email login, as F and G mark Facebook and Google.
        assertEquals("E", sett.get_loginData().UserType);
        assertEquals(token.token, sett.get_token().token);
        assertEquals(token.email, sett.get_token().email);
    }

    @Test
    public void loginEmailErratoMostraIlMessaggio() throws Exception {
        utente("anna@esempio.it", "segreta1");
        MainActivity act = avvia(null);

        accedi(act, "anna@esempio.it", "sbagliata");
        // loginStarted turns false once the answer is handled, so the error dialog is already up.
        attendi(() -> !act.loginStarted);

        assertEquals("Email o password errati", testoDialogo());
        assertNotNull(schermo(act, "LOGIN"));
        // The progress indicator is hidden again after a refused login.
        assertEquals(View.INVISIBLE, login(act).findViewById(R.id.progressWaiting).getVisibility());
        // A refused login saves nothing, so the stored user stays empty.
        assertEquals("", impostazioni().get_loginData().User);

        // With an empty 200 answer even correct credentials do not log in and nothing is stored.
        backendMuto();
        accedi(act, "anna@esempio.it", "segreta1");
        attendi(() -> !act.loginStarted);
        assertNotNull(schermo(act, "LOGIN"));
        assertEquals(View.INVISIBLE, login(act).findViewById(R.id.progressWaiting).getVisibility());
        assertEquals("", impostazioni().get_loginData().User);
    }

    @Test
    public void controlloLoginRifiutaEmailNonValidaEPasswordVuota() throws Exception {
        MainActivity act = avvia(null);
        // A domain with no dot, no @ sign, an empty password, and both fields empty: each must
        // give the fill-in toast without starting a login.
        String[][] casi = {{"anna@esempio", "segreta1"}, {"anna esempio.it", "segreta1"},
                {"anna@esempio.it", ""}, {"", ""}};
        for (String[] caso : casi) {
            // Reset so a toast from the previous case cannot pass this one.
            ShadowToast.reset();
            accedi(act, caso[0], caso[1]);
            // The email is the assertion message, so a failing case names itself.
            assertEquals(caso[0], act.getString(R.string.login_msg_compilareicampi), ShadowToast.getTextOfLatestToast());
            assertFalse(act.loginStarted);
        }
    }

    @Test
    public void credenzialiEmailSalvateAccedonoDaSole() throws Exception {
        utente("anna@esempio.it", "segreta1");
        MyAppSettings sett = impostazioni();
        LoginData ld = new LoginData();
        ld.User = "anna@esempio.it";
        ld.Pass = "segreta1";
        // Saved email credentials make the app log in at startup without the form.
        sett.set_loginData(ld);
        sett.save();

        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        attendiSchermo(act, "MIEIPOINTAG");
        // The saved password is kept after the automatic login.
        assertEquals("segreta1", impostazioni().get_loginData().Pass);
    }

    @Test
    public void credenzialiSocialSalvateNonAccedonoDaSole() throws Exception {
        MyAppSettings sett = impostazioni();
        LoginData ld = new LoginData();
        ld.User = "anna@esempio.it";
        // A saved Google login with a SocialId is not replayed at startup: the login screen stays,
        // with its email field empty.
        ld.UserType = "G";
        ld.SocialId = "g-1";
        sett.set_loginData(ld);
        sett.save();

        MainActivity act = avvia(null);
        assertFalse(act.loginStarted);
        assertEquals("", ((EditText) login(act).findViewById(R.id.editEmail)).getText().toString());
    }

    @Test
    public void guidaDelLoginSiChiudeESiSalva() throws Exception {
        MainActivity act = avvia(null);
        View guida = login(act).findViewById(R.id.helpRoot);
        assertEquals(View.VISIBLE, guida.getVisibility());

        // The first tap shows the help text and leaves help_login unset; the second hides the
        // panel and saves the flag.
        guida.performClick();
        assertEquals(act.getString(R.string.help_login),
                ((TextView) guida.findViewById(R.id.textHelp)).getText().toString());
        assertFalse(impostazioni().isHelp_login());

        guida.performClick();
        assertEquals(View.GONE, guida.getVisibility());
        assertTrue(impostazioni().isHelp_login());

        // A new activity reads the saved flag, so the help panel starts hidden.
        MainActivity di_nuovo = avvia(null);
        assertEquals(View.GONE, login(di_nuovo).findViewById(R.id.helpRoot).getVisibility());
    }

    @Test
    public void loginFacebookEntraComeUtenteF() throws Exception {
        // With a test account set, tapping Facebook logs in with no activity result to relay.
        LoginManager.setTestAccount("fb-77");
        MainActivity act = avvia(null);

        login(act).findViewById(R.id.facebookImageButton).performClick();
        attendiSchermo(act, "MIEIPOINTAG");

        MyAppSettings sett = impostazioni();
        assertEquals("F", sett.get_loginData().UserType);
        assertEquals("fb-77", sett.get_loginData().SocialId);
        // The backend issues a token for the social user just as for an email user.
        assertNotEquals("", sett.get_token().token);
    }

    @Test
    public void loginGoogleEntraComeUtenteG() throws Exception {
        SignInHubActivity.setTestAccount("g-42", "gino@esempio.it", "Gino");
        MainActivity act = avvia(null);

        accediConGoogle(act);
        attendiSchermo(act, "MIEIPOINTAG");

        MyAppSettings sett = impostazioni();
        assertEquals("G", sett.get_loginData().UserType);
        assertEquals("g-42", sett.get_loginData().SocialId);
        // For Google the account's email becomes the stored User.
        assertEquals("gino@esempio.it", sett.get_loginData().User);
        assertNotEquals("", sett.get_token().token);
    }

    @Test
    public void socialNonCollegatoRestaSulLogin() throws Exception {
        MainActivity act = avvia(null);

        // No test account is set, so neither Facebook nor Google returns a user.
        login(act).findViewById(R.id.facebookImageButton).performClick();
        accediConGoogle(act);
        // One idle lets any posted callback run before checking that no login took place.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(act.loginStarted);
        assertNotNull(schermo(act, "LOGIN"));
        assertNull(schermo(act, "MIEIPOINTAG"));
        assertEquals("", impostazioni().get_token().token);
    }

    @Test
    public void passwordDimenticataIgnoraEmailNonValidaERispondeAlleAltre() throws Exception {
        utente("anna@esempio.it", "segreta1");
        MainActivity act = avvia(null);
        // Three rounds: a known email succeeds, an unknown one fails, and the known one fails too
        // once the backend answers empty.
        String[][] casi = {{"anna@esempio.it", act.getString(R.string.password_richiesta_ok)},
                {"ignoto@esempio.it", act.getString(R.string.password_richiesta_errore)},
                {"anna@esempio.it", act.getString(R.string.password_richiesta_errore)}};

        for (String[] caso : casi) {
            // casi[2] is compared by reference, so only the third round switches the backend to
            // empty answers.
            if (caso == casi[2]) backendMuto();
            login(act).findViewById(R.id.textLostPassword).performClick();
            final Dialog dlg = ShadowDialog.getLatestDialog();
            EditText email = (EditText) dlg.findViewById(R.id.editEmail);
            View invia = dlg.findViewById(R.id.buttonSendRequest);

            // An email with no dot in its domain is rejected on the spot: no progress shown and
            // the dialog stays open.
            email.setText("anna@esempio");
            invia.performClick();
            assertEquals(View.INVISIBLE, dlg.findViewById(R.id.progressBar2).getVisibility());
            assertTrue(dlg.isShowing());

            ShadowToast.reset();
            email.setText(caso[0]);
            invia.performClick();
            // The dialog closes once the server answers, success or not; the toast then shows
            // which.
            attendi(() -> !dlg.isShowing());
            assertEquals(caso[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void logoutCancellaIlLoginETornaAlLogin() throws Exception {
        MainActivity act = avviaConLogin("anna@esempio.it", "segreta1");

        // Logout clears the stored email and password and replaces my pointags with the login
        // screen.
        menu(act, R.id.action_logout);
        attendiSchermo(act, "LOGIN");

        MyAppSettings sett = impostazioni();
        assertEquals("", sett.get_loginData().User);
        assertEquals("", sett.get_loginData().Pass);
        assertFalse(act.loginStarted);
        assertNull(schermo(act, "MIEIPOINTAG"));
    }
}
