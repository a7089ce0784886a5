/*
 * Tests the backend's search, notification, free-pointag, rating and token rules. Each test
 * registers users with utente and adds pointags in one of two ways: straight into the server
 * object through aggiungi, or as JSON through chiama. chiama serialises the body with Gson, sends
 * it through the inherited backend helper and parses the UTF-8 reply into the requested result
 * type. Names are compared as ordered lists, so the tests also fix the order the server returns.
 * Every date is built relative to today, so the tests hold on any day they run.
 */
package com.dalmenex.hereapp;

import com.dalmenex.hereapp.apimodels.PointagListResult;
import com.dalmenex.hereapp.apimodels.PointagResult;
import com.dalmenex.hereapp.apimodels.PriceListResult;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.apimodels.ValutazionePointagResult;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.models.ValutazionePointag;
import com.google.gson.Gson;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The backend replacement's rules, called over HTTP as the app's API classes call it. */
public class ServerRulesTest extends HereAppTestBase {
    /**
     * LocalDate.toString gives the ISO yyyy-MM-dd form, which is the form dataEvento and the
     * datafiltro parameter are built in here. It is computed once, when the class loads.
     */
    private static final String OGGI = LocalDate.now().toString();
    /**
     * One Gson instance serves both directions: request bodies out and replies in.
     */
    private final Gson gson = new Gson();

    /**
     * A latitude step of 0.009° is about 1 km, since 1° is about 111 km, so a1km sits inside a
     * 2000 m radius but outside 500 m. lontano, at 0.1°, is about 11 km away and outside both.
     */
    @Test
    public void ricercaFiltraDistanzaCategoriaEData() throws Exception {
        Token t = utente("org@prova.it", "segreta1");
        aggiungi(t, "centro", 3, 45.0, 9.0, OGGI, true);
        aggiungi(t, "a1km", 7, 45.009, 9.0, OGGI, true);
        aggiungi(t, "altraCat", 5, 45.0, 9.0, OGGI, true);
        aggiungi(t, "nonPagato", 3, 45.0, 9.0, OGGI, false);
        aggiungi(t, "lontano", 3, 45.1, 9.0, OGGI, true);
        aggiungi(t, "ieri", 3, 45.0, 9.0, LocalDate.now().minusDays(1).toString(), true);

        // isfromnotif=false selects plain search around lat/lon, as opposed to the notification
        // mode in the next test.
        String dove = "&lat=45.0&lon=9.0&isfromnotif=false";
        // Categories are joined with "_". altraCat (5), nonPagato (unpaid), lontano (too far) and
        // ieri (not today's datafiltro) must all be dropped.
        assertEquals(List.of("centro", "a1km"), nomi(cerca(t, "Pointag?idcats=3_7&radius=2000" + dove + "&datafiltro=" + OGGI)));
        assertEquals(List.of("centro"), nomi(cerca(t, "Pointag?idcats=3_7&radius=500" + dove + "&datafiltro=" + OGGI)));
        // idcats=0 with no datafiltro accepts every category and date, so ieri and altraCat
        // return. The unpaid and the distant pointags are still excluded.
        assertEquals(List.of("centro", "a1km", "altraCat", "ieri"), nomi(cerca(t, "Pointag?idcats=0&radius=2000" + dove)));
    }

    /**
     * In this mode the distance is measured from each pointag's notLat/notLon, not its event
     * position. A pointag also matches only between its dataNotifica and its event date.
     */
    @Test
    public void notificaSoloVicinoAlPuntoDiNotificaENellaFinestra() throws Exception {
        Token t = utente("org@prova.it", "segreta1");
        // The event is about 111 km away and three days ahead. nuovo sets dataNotifica four days
        // ago, so the window is open.
        Pointag p = aggiungi(t, "notificaQui", 2, 46.0, 9.0, LocalDate.now().plusDays(3).toString(), true);
        // This change happens after addPointag and still counts, because the server holds this
        // same object.
        p.notLat = 45.0;
        p.notLon = 9.0;
        // The event is at the search point, but the notification point is moved 1° north. It must
        // be excluded, which shows that only notLat/notLon count.
        aggiungi(t, "eventoQui", 2, 45.0, 9.0, OGGI, true).notLat = 46.0;
        Pointag futura = aggiungi(t, "finestraFutura", 2, 45.0, 9.0, LocalDate.now().plusDays(9).toString(), true);
        // The event is nine days ahead, and the window is pushed to open tomorrow, so it is not
        // open yet.
        futura.dataNotifica = LocalDate.now().plusDays(1).toString();
        // The event was yesterday, so its window has ended.
        aggiungi(t, "finita", 2, 45.0, 9.0, LocalDate.now().minusDays(1).toString(), true);
        aggiungi(t, "altraCat", 4, 45.0, 9.0, OGGI, true);

        // The parameter in this mode is idcat, singular, not the idcats of plain search.
        String dove = "&lat=45.0&lon=9.0&radius=1000&isfromnotif=true";
        // notificaQui comes before altraCat, matching the order they were added in.
        assertEquals(List.of("notificaQui", "altraCat"), nomi(cerca(t, "Pointag?idcat=0" + dove)));
        assertEquals(List.of("notificaQui"), nomi(cerca(t, "Pointag?idcat=2" + dove)));
    }

    @Test
    public void unSoloPointagGratuito() throws Exception {
        Token t = utente("org@prova.it", "segreta1");
        // isFirst in this price list goes from true to false once the user has saved a pointag, as
        // the asserts below show.
        String listino = "PriceCalculator?value1=" + OGGI + "&value2=IT";
        assertTrue(chiama("GET", listino, t, null, PriceListResult.class).isFirst);

        Pointag p = nuovo("gratis", 1, 45.0, 9.0, OGGI);
        // A price of -1 is sent. The asserts show it is stored as price 0 and marked paid.
        p.price = -1;
        PointagResult primo = chiama("POST", "Pointag", t, p, PointagResult.class);
        assertTrue(primo.result);
        // Pointag with no query lists the caller's own pointags. There is only one here, so get(0)
        // is the one just saved.
        Pointag salvato = chiama("GET", "Pointag", t, null, PointagListResult.class).elenco.get(0);
        assertEquals(primo.nuovoid, salvato.pointagId);
        assertEquals(0, salvato.price, 0);
        assertTrue(salvato.paid);
        assertFalse(chiama("GET", listino, t, null, PriceListResult.class).isFirst);

        p.pointagId = 0;
        PointagResult secondo = chiama("POST", "Pointag", t, p, PointagResult.class);
        // A second free attempt by the same user is refused, and the count below stays at 1.
        assertFalse(secondo.result);
        assertEquals(1, chiama("GET", "Pointag", t, null, PointagListResult.class).elenco.size());
    }

    /**
     * anna votes 4 and bruno votes 2, so the mean is (4+2)/2 = 3.0. anna's second vote of 5
     * replaces her 4, giving (5+2)/2 = 3.5 rather than (4+2+5)/3.
     */
    @Test
    public void valutazioneMediaEPropria() throws Exception {
        Token org = utente("org@prova.it", "segreta1");
        Token anna = utente("anna@prova.it", "segreta2");
        Token bruno = utente("bruno@prova.it", "segreta3");
        long id = aggiungi(org, "votato", 1, 45.0, 9.0, OGGI, true).pointagId;
        aggiungi(org, "senzaVoti", 1, 45.0, 9.0, OGGI, true);

        vota(anna, id, 4);
        assertEquals(3.0, vota(bruno, id, 2).valutazione, 1e-9);
        assertEquals(3.5, vota(anna, id, 5).valutazione, 1e-9);

        // Searched as anna, so punteggio is her own vote (5), while valutazione is everyone's
        // average. The pointag with no votes reports 0 for both.
        List<Pointag> trovati = cerca(anna, "Pointag?idcats=1&lat=45.0&lon=9.0&radius=100&isfromnotif=false").elenco;
        assertEquals(3.5, trovati.get(0).valutazione, 1e-9);
        assertEquals(5, trovati.get(0).punteggio);
        assertEquals(0.0, trovati.get(1).valutazione, 1e-9);
        assertEquals(0, trovati.get(1).punteggio);
    }

    /**
     * One token pairs a wrong token string with a real email, the other a real token with another
     * user's email. Both must fail, so the token has to match its email.
     */
    @Test
    public void tokenErratoRifiutato() throws Exception {
        Token vero = utente("org@prova.it", "segreta1");
        Token altro = utente("anna@prova.it", "segreta2");
        aggiungi(vero, "mio", 1, 45.0, 9.0, OGGI, true);
        Token falso = new Token();
        falso.token = "non-valido";
        falso.email = vero.email;
        Token scambiato = new Token();
        scambiato.token = vero.token;
        scambiato.email = altro.email;

        // A rejection still parses: result is false, elenco is an empty list rather than null, and
        // message is not empty.
        for (Token t : new Token[] {falso, scambiato}) {
            PointagListResult r = chiama("GET", "Pointag", t, null, PointagListResult.class);
            assertFalse(r.result);
            assertTrue(r.elenco.isEmpty());
            assertFalse(r.message.isEmpty());
        }
        // The rejected attempts did not invalidate the real token.
        assertTrue(chiama("GET", "Pointag", vero, null, PointagListResult.class).result);
    }

    /**
     * Builds the pointag without storing it. The notification point defaults to the event
     * position, and dataNotifica to seven days before the event: an event dated today gets a
     * window that opened a week ago. data must be yyyy-MM-dd, or LocalDate.parse throws
     * DateTimeParseException.
     */
    private Pointag nuovo(String nome, int cat, double lat, double lon, String data) {
        Pointag p = new Pointag();
        p.eveNome = nome;
        p.idCategoria = cat;
        p.eveLat = p.notLat = lat;
        p.eveLon = p.notLon = lon;
        p.dataEvento = data;
        p.dataNotifica = LocalDate.parse(data).minusDays(7).toString();
        return p;
    }

    /** Stored as it is; the server keeps the object, so later changes to it hold. */
    private Pointag aggiungi(Token t, String nome, int cat, double lat, double lon, String data, boolean pagato) {
        Pointag p = nuovo(nome, cat, lat, lon, data);
        p.paid = pagato;
        server.addPointag(t, p);
        // Callers read pointagId from this object (as valutazioneMediaEPropria does), so they
        // depend on addPointag setting it.
        return p;
    }

    private ValutazionePointagResult vota(Token t, long id, double valore) throws Exception {
        ValutazionePointag v = new ValutazionePointag();
        v.pointagId = id;
        v.valore = valore;
        return chiama("POST", "ValutaPointag", t, v, ValutazionePointagResult.class);
    }

    /**
     * Asserts success, so use it only for calls expected to pass; tokenErratoRifiutato calls
     * chiama directly.
     */
    private PointagListResult cerca(Token t, String percorso) throws Exception {
        PointagListResult r = chiama("GET", percorso, t, null, PointagListResult.class);
        assertTrue(r.result);
        return r;
    }

    /**
     * Keeps the server's order, since tests compare ordered lists.
     */
    private static List<String> nomi(PointagListResult r) {
        List<String> nomi = new ArrayList<>();
        for (Pointag p : r.elenco) nomi.add(p.eveNome);
        return nomi;
    }

    /**
     * A null corpo sends no body at all, not the JSON text "null". Fields missing from the reply
     * keep their Java defaults after fromJson.
     */
    private <T> T chiama(String metodo, String percorso, Token t, Object corpo, Class<T> tipo) throws Exception {
        byte[] risposta = backend(metodo, percorso, t, corpo == null ? null : gson.toJson(corpo));
        return gson.fromJson(new String(risposta, StandardCharsets.UTF_8), tipo);
    }
}
