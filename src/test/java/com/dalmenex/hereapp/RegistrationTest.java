/*
 * Opens the registration screen from the login screen's link, fills its four fields and checks
 * three outcomes. A good registration logs straight in and saves the login data and token. An
 * email already on the server brings back an error dialog and leaves the user on the form. Local
 * checks collect every problem into one dialog. Screens are found by their tags through the base
 * class's schermo and attendiSchermo.
 */
package com.dalmenex.hereapp;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmenex.hereapp.utils.MyAppSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registration from the login screen; the registration checks and their messages. */
public class RegistrationTest extends HereAppTestBase {
    /**
     * The success toast, also checked for absence when registration is refused.
     */
    private static final String REGISTRATO = "Registrazione effettuata.\nApri la posta e leggi il messaggio di conferma.";

    private MainActivity apriRegistrazione() throws Exception {
        // Starting with no saved user lands on the LOGIN screen, where the registration link
        // lives.
        MainActivity act = avvia(null);
        schermo(act, "LOGIN").getView().findViewById(R.id.textUserRegistration).performClick();
        attendiSchermo(act, "USERREG");
        return act;
    }

    /**
     * Sets all four fields and clicks, without waiting for the outcome. Callers wait for the
     * screen or dialog they expect.
     */
    private static void registra(MainActivity act, String nome, String email, String pass, String pass2) {
        View v = schermo(act, "USERREG").getView();
        ((EditText) v.findViewById(R.id.editName)).setText(nome);
        ((EditText) v.findViewById(R.id.editEmail)).setText(email);
        ((EditText) v.findViewById(R.id.editPassword)).setText(pass);
        ((EditText) v.findViewById(R.id.editPassword2)).setText(pass2);
        v.findViewById(R.id.buttonRegistration).performClick();
    }

    private static String testo(Dialog dlg, int id) {
        return ((TextView) dlg.findViewById(id)).getText().toString();
    }

    @Test
    public void registrazioneRiuscitaEntraNeiMieiPointag() throws Exception {
        MainActivity act = apriRegistrazione();

        registra(act, "Anna", "anna@esempio.it", "segreta1", "segreta1");
        // A successful registration lands on MIEIPOINTAG with no separate login step.
        attendiSchermo(act, "MIEIPOINTAG");

        MyAppSettings sett = impostazioni();
        assertEquals("anna@esempio.it", sett.get_loginData().User);
        assertEquals("Anna", sett.get_loginData().Nominativo);
        assertEquals("E", sett.get_loginData().UserType);
        // The token must be a non-empty value received from the server and bound to the new email.
        assertNotEquals("", sett.get_token().token);
        assertEquals("anna@esempio.it", sett.get_token().email);
        assertTrue(ShadowToast.showedToast(REGISTRATO));
    }

    @Test
    public void registrazioneConEmailGiaUsataRifiutata() throws Exception {
        utente("anna@esempio.it", "segreta1");
        MainActivity act = apriRegistrazione();

        // The stored address is lowercase and this one starts with a capital, yet it is still
        // refused, so the email comparison ignores case.
        registra(act, "Anna", "Anna@esempio.it", "altra123", "altra123");
        // The refusal comes back from the server asynchronously, so the test waits for the dialog
        // to appear.
        attendi(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("Email già registrata", testo(ShadowDialog.getLatestDialog(), R.id.textMessage));
        assertFalse(ShadowToast.showedToast(REGISTRATO));
        View v = schermo(act, "USERREG").getView();
        // The waiting spinner is hidden again after the failure. No user is saved, so the stored
        // User stays empty.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.progressWaiting).getVisibility());
        assertNull(schermo(act, "MIEIPOINTAG"));
        assertEquals("", impostazioni().get_loginData().User);
    }

    @Test
    public void controlliRegistrazioneElencanoGliErroriInUnDialogo() throws Exception {
        MainActivity act = apriRegistrazione();
        String nome = act.getString(R.string.userreg_err_name) + "\n";
        String email = act.getString(R.string.userreg_err_email) + "\n";
        String emailNonValida = act.getString(R.string.userreg_err_email_invalid) + "\n";
        String corta = act.getString(R.string.userreg_err_password_short) + "\n";
        String diverse = act.getString(R.string.userreg_err_password_error) + "\n";
        String[][] casi = {
                {"", "", "", "", nome + email + emailNonValida + corta},
                {"  ", "anna@esempio", "abcd", "abcd", nome + emailNonValida + corta},
                {"Anna", "anna@esempio.it", "abcde", "abcdE", diverse},
                {"Anna", "anna@esempio.it", "abc", "abcde", corta + diverse},
                {"Anna", "anna@esempio.it", "     ", "     ", ""},
        };
        for (String[] caso : casi) {
            // Clears earlier dialogs so getLatestDialog returns this row's dialog, not the
            // previous row's.
            ShadowDialog.reset();
            registra(act, caso[0], caso[1], caso[2], caso[3]);
            Dialog dlg = ShadowDialog.getLatestDialog();
            // The row's password serves as the failure message to identify which case broke.
            assertNotNull(caso[2], dlg);
            assertEquals(caso[2], caso[4], testo(dlg, R.id.textMessage));
            assertEquals(act.getString(R.string.userreg_err_header), testo(dlg, R.id.textHeader));
            // A locally rejected form never leaves the waiting spinner showing.
            assertEquals(View.INVISIBLE, schermo(act, "USERREG").getView().findViewById(R.id.progressWaiting).getVisibility());
        }
    }
}
