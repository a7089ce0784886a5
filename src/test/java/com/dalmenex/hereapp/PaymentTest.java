/*
 * Tests StrypePayActivity's card and PayPal payments against the test backend, with the Stripe and
 * PayPal test approval switches. The first test reaches the pay screen from MainActivity: my
 * pointags, then Modifica, then the pay action. It catches the started intent and builds the pay
 * screen from it. The other tests build the pay screen directly from its importo, pointagid and
 * nome extras. Results go back to the caller through receiveResult, and CreationTest.miei reads
 * the backend to check the paid flag. The approval switches are static and are turned off after
 * each test.
 */
package com.dalmenex.hereapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.pointag.PoinTagCreationFragment;
import com.dalmenex.hereapp.strypepay.StrypePayActivity;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.stripe.android.Stripe;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** StrypePayActivity pays by card (Stripe) or PayPal, the backend marks the pointag paid. */
public class PaymentTest extends HereAppTestBase {

    @After
    public void ripristinaPagamenti() {
        // The approval switches are static on the payment classes and would otherwise approve
        // payments in later tests.
        Stripe.setTestApprove(false);
        PaymentActivity.setTestApprove(false);
    }

    @Test
    public void cartaRifiutataPoiApprovataTornaAiMieiPointagPagato() throws Exception {
        Token t = utente("franco@example.com", "segreta1");
        CreationTest.usaGratuito(t);
        // The pointag is read back as row 1 of the list and as index 1 of CreationTest.miei(t), so
        // the fixture order decides which row is edited and checked.
        server.addPointag(t, nonPagato("Fiera"));
        ShadowGeocoderFisso.risponde("Via Roma 1", "Milano", 45.46, 9.19);
        MainActivity act = avviaConLogin("franco@example.com", "segreta1");
        modifica(act, 1);
        menu(act, R.id.action_paga);
        // Request code 510 identifies the pay screen's start from the creation screen; the same
        // intent is used later to hand its result back.
        Intent richiesta = CreationTest.avviata(act, 510);

        StrypePayActivity paga = Robolectric.buildActivity(StrypePayActivity.class, richiesta).setup().get();
        assertEquals("Fiera", ((TextView) paga.findViewById(R.id.pay_header)).getText().toString());
        ((EditText) paga.findViewById(R.id.editCardNr)).setText("4242424242424242");
        paga.findViewById(R.id.buttonPaga).performClick();
        // A card number alone is refused with the card-recognition toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore durante riconoscimento CC"));
        ((EditText) paga.findViewById(R.id.editMonth)).setText("12");
        ((EditText) paga.findViewById(R.id.editYear)).setText("2030");
        ((EditText) paga.findViewById(R.id.editCode)).setText("123");
        paga.findViewById(R.id.buttonPaga).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore durante riconoscimento CC"));
        // With full card data but Stripe approval still off, the screen keeps showing the error
        // and stays open.
        assertFalse(paga.isFinishing());

        Stripe.setTestApprove(true);
        paga.findViewById(R.id.buttonPaga).performClick();
        attendi(paga::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(paga).getResultCode());
        // After approval the pay screen finishes RESULT_OK only once the backend holds the pointag
        // as paid.
        assertTrue(CreationTest.miei(t).get(1).paid);

        shadowOf(act).receiveResult(richiesta, shadowOf(paga).getResultCode(), shadowOf(paga).getResultIntent());
        // Handing the result back returns MainActivity to my pointags with both rows, and the paid
        // row now shows its share icon.
        attendi(() -> schermo(act, "MIEIPOINTAG") != null && MieiPointagTest.elenco(act).getAdapter().getCount() == 2);
        View condividi = MieiPointagTest.elenco(act).getAdapter().getView(1, null, MieiPointagTest.elenco(act)).findViewById(R.id.imageShare);
        assertEquals(View.VISIBLE, condividi.getVisibility());
    }

    @Test
    public void paypalAnnullatoPoiApprovato() throws Exception {
        Token t = utente("gina@example.com", "segreta1");
        long id = server.addPointag(t, nonPagato("Fiera"));
        MyAppSettings s = impostazioni();
        s.set_token(t);
        // The token is stored in the settings so the pay screen, started without the login flow,
        // reaches the backend as this user.
        s.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StrypePayActivity.class)
                .putExtra("importo", 2.21).putExtra("pointagid", id).putExtra("nome", "Fiera");
        StrypePayActivity paga = Robolectric.buildActivity(StrypePayActivity.class, intent).setup().get();

        paypal(paga);
        // With PayPal approval off, the answer is a cancel: a toast, and the pointag stays unpaid.
        assertEquals("Pagamento annullato", ShadowToast.getTextOfLatestToast());
        assertFalse(CreationTest.miei(t).get(0).paid);

        PaymentActivity.setTestApprove(true);
        paypal(paga);
        attendi(paga::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(paga).getResultCode());
        assertTrue(CreationTest.miei(t).get(0).paid);
    }

    @Test
    public void risposteVuoteLascianoApertoIlPagamento() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StrypePayActivity.class)
                .putExtra("importo", 2.21).putExtra("pointagid", 1L).putExtra("nome", "Fiera");
        StrypePayActivity paga = Robolectric.buildActivity(StrypePayActivity.class, intent).setup().get();
        // The backend is muted while both payment providers approve, so only the backend's empty
        // answer can make the payment fail.
        backendMuto();
        Stripe.setTestApprove(true);
        PaymentActivity.setTestApprove(true);
        ((EditText) paga.findViewById(R.id.editCardNr)).setText("4242424242424242");
        ((EditText) paga.findViewById(R.id.editMonth)).setText("12");
        ((EditText) paga.findViewById(R.id.editYear)).setText("2030");
        paga.findViewById(R.id.buttonPaga).performClick();
        attendi(() -> "Pagamento NON effettuato, ritenta o anulla|".equals(ShadowToast.getTextOfLatestToast()));
        // The toast is reset so the second wait cannot pass on the toast left by the card attempt.
        ShadowToast.reset();
        paypal(paga);
        attendi(() -> "Pagamento NON effettuato, ritenta o anulla|".equals(ShadowToast.getTextOfLatestToast()));
        // After empty answers from both paths the pay screen must stay open.
        assertFalse(paga.isFinishing());
    }

    /** Taps PayPal and hands the PayPal screen's answer back to the pay screen. */
    private static void paypal(StrypePayActivity paga) throws Exception {
        paga.findViewById(R.id.buttonPaypal).performClick();
        // The PayPal screen is started with request code 92001. Its payment extra must show the
        // importo of 2.21 in EUR.
        Intent richiesta = CreationTest.avviata(paga, 92001);
        assertTrue(richiesta.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT).toString().contains(": 2.21 EUR"));
        Activity pp = Robolectric.buildActivity(PaymentActivity.class, richiesta).setup().get();
        // The PayPal screen's result goes back under the same request intent, which is how the pay
        // screen tells it apart from a card result.
        shadowOf(paga).receiveResult(richiesta, shadowOf(pp).getResultCode(), shadowOf(pp).getResultIntent());
    }

    static Pointag nonPagato(String nome) {
        // A future, unpaid pointag priced 2.21, the same amount the direct tests send as importo.
        Pointag p = MieiPointagTest.pointag(nome, "2099-03-01", false);
        p.price = 2.21;
        // Event and notification addresses are the same Milano address that the geocoder is told
        // to answer in the card test.
        p.eveIndirizzo = p.notIndirizzo = "Via Roma 1";
        p.eveLocalita = p.notLocalita = "Milano";
        p.eveNazione = p.notNazione = "Italia";
        return p;
    }

    /** Taps a row of my pointags, then Modifica, and waits for the creation screen with its price list. */
    static PoinTagCreationFragment modifica(MainActivity act, int riga) throws Exception {
        attendi(() -> MieiPointagTest.elenco(act).getAdapter().getCount() > riga);
        MieiPointagTest.tocca(act, riga).findViewById(R.id.buttonModifica).performClick();
        // The creation screen counts as ready only after a toast starting "Evento gratuito"
        // appears; the wait also needs the screen to be present.
        attendi(() -> schermo(act, "POINTAGCREA") != null && ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Evento gratuito"));
        return (PoinTagCreationFragment) schermo(act, "POINTAGCREA");
    }
}
