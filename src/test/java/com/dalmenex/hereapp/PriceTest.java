/*
 * Checks the cost label of PoinTagCreationFragment as event and notification places and
 * attachments are set, using CreationTest's helpers and the fake server and login of
 * HereAppTestBase. Both users have already used their free pointag through usaGratuito, so a price
 * applies unless the account has SempreGratis set.
 */
package com.dalmenex.hereapp;

import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.pointag.PoinTagCreationFragment;

import org.junit.Test;


import static com.dalmenex.hereapp.CreationTest.file;
import static com.dalmenex.hereapp.CreationTest.luogo;
import static com.dalmenex.hereapp.CreationTest.scegli;
import static com.dalmenex.hereapp.CreationTest.testo;
import static org.junit.Assert.assertEquals;

/**
 * The price of PoinTagCreationFragment with the backend's default list: base 1.49, commission 0.35,
 * VAT 20%, other place 0.75, 0.15 per 100 m of event radius over 200 m, 0.05 per 100 m of
 * notification radius over 500 m, 0.25 per MB over 5 MB.
 */
public class PriceTest extends HereAppTestBase {

    /**
     * With the class comment's rates: base plus commission is 1.84, and 1.84 × 1.2 = 2.208, shown
     * as 2.21. A 450 m radius is 250 m over and adds 0.375, giving 2.66. A notification place in
     * another town adds 0.75, and its 1500 m radius is 1000 m over and adds 0.50, giving 3.465 ×
     * 1.2 = 4.158, shown as 4.16. A 2 MB image stays under 5 MB. Adding a 7.5 MB video makes 9.5
     * MB, and 4 whole MB over adds 1.00, giving 5.36.
     */
    @Test
    public void costoAreeLuogoDiversoFileCommissioneEIva() throws Exception {
        Token t = utente("ivo@example.com", "segreta1");
        CreationTest.usaGratuito(t);
        MainActivity act = avviaConLogin("ivo@example.com", "segreta1");
        ShadowGeocoderFisso.risponde("Via Roma 1", "Milano", 45.46, 9.19);
        PoinTagCreationFragment f = CreationTest.nuovo(act, "Evento gratuito già pubblicato");

        luogo(act, R.id.buttonPosition, 45.46, 9.19, 200);
        assertEquals("Costo: € 2.21", testo(f, R.id.labelCosto));
        luogo(act, R.id.buttonPosition, 45.46, 9.19, 450);
        assertEquals("Costo: € 2.66", testo(f, R.id.labelCosto));
        ShadowGeocoderFisso.risponde("Via Po 2", "Torino", 45.07, 7.68);
        luogo(act, R.id.buttonPositionNotifica, 45.07, 7.68, 1500);
        assertEquals("Costo: € 4.16", testo(f, R.id.labelCosto));
        scegli(act, R.id.buttonAddImage, file("foto.png", 2L << 20), null);
        assertEquals("Costo: € 4.16", testo(f, R.id.labelCosto));
        scegli(act, R.id.buttonAddFile, file("video.mp4", 15L << 19), "Video");
        assertEquals("Costo: € 5.36", testo(f, R.id.labelCosto));
    }

    @Test
    public void sempreGratisCostaZeroESiSalvaAncheDopoIlGratuitoUsato() throws Exception {
        LoginData ld = new LoginData();
        ld.User = "olga@example.com";
        ld.Pass = "segreta1";
        ld.SempreGratis = true;
        Token t = server.addUser(ld);
        CreationTest.usaGratuito(t);
        MainActivity act = avviaConLogin("olga@example.com", "segreta1");
        ShadowGeocoderFisso.risponde("Via Roma 1", "Milano", 45.46, 9.19);
        PoinTagCreationFragment f = CreationTest.nuovo(act, "Evento gratuito già pubblicato");

        CreationTest.compila(f, "Fiera");
        luogo(act, R.id.buttonPosition, 45.46, 9.19, 450);
        assertEquals("Costo: gratuito", testo(f, R.id.labelCosto));
        f.getView().findViewById(R.id.buttonCrea).performClick();
        attendiSchermo(act, "MIEIPOINTAG");
        // Index 1 is the pointag just created; index 0 is the one counted by usaGratuito. It is
        // saved with price 0 even though the free pointag was already used.
        assertEquals("Fiera", CreationTest.miei(t).get(1).eveNome);
        assertEquals(0, CreationTest.miei(t).get(1).price, 0);
    }
}
