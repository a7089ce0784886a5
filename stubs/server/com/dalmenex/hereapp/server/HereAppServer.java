// Stands in for HereApp's own REST backend (the app's web_api_address): a small in-memory replacement
// on http://localhost:<port>/api/ built on the JDK's HttpServer and Gson. It answers the app's API classes
// with the app's own models; categories and price lists come from categories.json and pricelists.json.
package com.dalmenex.hereapp.server;

import com.dalmenex.hereapp.apimodels.ApiResult;
import com.dalmenex.hereapp.apimodels.CategoryResult;
import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.LoginDataResult;
import com.dalmenex.hereapp.apimodels.PaypalPaymentDesc;
import com.dalmenex.hereapp.apimodels.PointagDeleteResult;
import com.dalmenex.hereapp.apimodels.PointagListResult;
import com.dalmenex.hereapp.apimodels.PointagResult;
import com.dalmenex.hereapp.apimodels.PriceListResult;
import com.dalmenex.hereapp.apimodels.StripePaymentDesc;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.apimodels.UploadFileResult;
import com.dalmenex.hereapp.apimodels.UserRegistrationResult;
import com.dalmenex.hereapp.apimodels.ValutazionePointagResult;
import com.dalmenex.hereapp.models.Category;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.models.PointagDoc;
import com.dalmenex.hereapp.models.PriceList;
import com.dalmenex.hereapp.models.ValutazionePointag;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds all backend state in memory: users, pointags keyed by id, ratings per pointag per user,
 * and uploaded files keyed by their stored name. Every request goes through the synchronized
 * handle, and the public setup methods (reset, addUser, addPointag, addFile) lock the same
 * instance, so they never run interleaved with a request.
 */
public class HereAppServer {

    /**
     * Used by main when no port argument is given; start always takes the port explicitly.
     */
    public static final int DEFAULT_PORT = 18089;

    /**
     * Country key of the seed categories and price lists, used as the fallback when nothing
     * matches the requested country.
     */
    private static final String DEFAULT_COUNTRY = "default";
    /**
     * Message of the ApiResult returned by every token-checked endpoint when the happ_tkn and
     * happ_ml headers match no user.
     */
    private static final String TOKEN_REFUSED = "Token non valido: effettuare di nuovo il login";

    /**
     * One account: its id, the LoginData it registered or first logged in with, the token issued
     * to it, and whether its one free pointag is spent.
     */
    private static class User {
        long id;
        LoginData data;
        Token token;
        /**
         * Set when save stores a free pointag (price -1); after that save refuses another free one
         * and priceList answers isFirst false.
         */
        boolean freeUsed;
    }

    // Pointag's constructor formats dates through Android's DateFormat, which runs only under Robolectric;
    // the server builds it without the constructor (as Gson does for classes that have none).
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Pointag.class, (InstanceCreator<Pointag>) type -> newPointag())
            .create();

    /**
     * Created and started by start; stop shuts it down.
     */
    private HttpServer http;
    /**
     * Replaced on every reset from the classpath JSON resources, like priceLists below.
     */
    private List<Category> categories;
    private List<PriceList> priceLists;
    /**
     * Searched linearly by emailUser and userOf, in creation order.
     */
    private final List<User> users = new ArrayList<>();
    /**
     * Insertion-ordered, so list answers come in creation order; saving an existing id replaces
     * the value but keeps its position.
     */
    private final Map<Long, Pointag> pointags = new LinkedHashMap<>();
    /**
     * Pointag id to (user id to rating), so each user has at most one vote per pointag.
     */
    private final Map<Long, Map<Long, Double>> ratings = new HashMap<>();
    /**
     * Bytes keyed by "<pointag id>-<name>"; save and delete remove entries by that prefix.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Ids are drawn as ++counter, so the first is 1 and 0 is never issued, which save relies on to
     * mean a new pointag.
     */
    private long lastUserId;
    private long lastPointagId;

    public static void main(String[] args) throws IOException {
        // A non-numeric first argument throws NumberFormatException before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("HereApp backend replacement: http://localhost:" + port + "/api/");
    }

    /** Starts a server with the seed data on localhost:port. */
    public static HereAppServer start(int port) throws IOException {
        HereAppServer server = new HereAppServer();
        // Seed data is loaded before the server accepts requests, so categories and priceLists are
        // never null while handling.
        server.reset();
        // Binds only to the loopback address; backlog 0 leaves the queue length to the system
        // default.
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path under /api/ goes to handle, which takes the part after /api/ as the endpoint
        // name.
        server.http.createContext("/api/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        // Delay 0 closes at once without waiting for exchanges in progress.
        http.stop(0);
    }

    /** Drops users, pointags, ratings and files, and reloads the seed data. */
    public synchronized void reset() {
        users.clear();
        pointags.clear();
        ratings.clear();
        files.clear();
        // Counters restart at 0, so ids issued after a reset begin again at 1.
        lastUserId = 0;
        lastPointagId = 0;
        categories = load("/categories.json", new TypeToken<List<Category>>() {});
        priceLists = load("/pricelists.json", new TypeToken<List<PriceList>>() {});
    }

    /** Adds a user (UserType, User, Pass, SocialId, Nominativo, SempreGratis as given); returns its token. */
    public synchronized Token addUser(LoginData data) {
        // Goes through newUser, so the user gets a fresh id and token without any login checks,
        // and freeUsed starts false.
        return newUser(data).token;
    }

    /** Stores a pointag of the token's user as it is (paid or not); returns its new id. */
    public synchronized long addPointag(Token owner, Pointag p) {
        // Shares save's counter, so pointags added here and by the app never collide; any
        // pointagId already set on p is overwritten.
        p.pointagId = ++lastPointagId;
        // owner must be a token issued by this server with its own email, or userOf returns null
        // and this throws NullPointerException.
        p.idUser = userOf(owner.token, owner.email).id;
        // Stored without save's checks, so paid, price and dates stay exactly as given.
        pointags.put(p.pointagId, p);
        return p.pointagId;
    }

    /** Stores a file as UploadFile does, under its stored name ("<pointag id>-<name>"). */
    public synchronized void addFile(String storedName, byte[] bytes) {
        // Replaces any earlier bytes under the same name.
        files.put(storedName, bytes);
    }

    private User newUser(LoginData data) {
        User u = new User();
        u.id = ++lastUserId;
        u.data = data;
        u.token = new Token();
        // Token and refresh token are independent random UUIDs, so userOf's token match identifies
        // one user.
        u.token.token = UUID.randomUUID().toString();
        u.token.tokenrefresh = UUID.randomUUID().toString();
        // Expiry is one year from today in ISO yyyy-MM-dd form.
        u.token.expiration = LocalDate.now().plusYears(1).toString();
        // The login User field becomes the token's email, which userOf compares against the
        // happ_ml header.
        u.token.email = data.User;
        users.add(u);
        return u;
    }

    /**
     * Synchronized, so requests are served one at a time and the maps need no other locking; the
     * exchange is closed in finally even when sending fails.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            // For /api/Login this gives Login; a deeper path such as /api/Login/x gives Login/x
            // and matches no endpoint.
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            // getRawQuery keeps percent-escapes, which query decodes pair by pair.
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // The body is read fully before dispatch for every endpoint, including those that
            // ignore it.
            byte[] body = ex.getRequestBody().readAllBytes();
            // Downloads are answered as raw bytes before any JSON handling or header lookup; value
            // is the stored name, e.g. value=7-a.pdf serves the bytes under 7-a.pdf.
            if (name.equals("PointagFile")) {
                byte[] bytes = files.get(q.get("value"));
                if (bytes == null) {
                    // Length -1 means the response has no body.
                    ex.sendResponseHeaders(404, -1);
                } else {
                    send(ex, 200, "application/octet-stream", bytes);
                }
                return;
            }
            Object answer;
            try {
                answer = answer(name, ex.getRequestMethod(), q, body, ex);
            } catch (RuntimeException e) {
                ApiResult r = new ApiResult();
                r.message = "Richiesta non valida: " + e.getMessage();
                answer = r;
            }
            // answer returns null only for an unknown endpoint name.
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                // After htmlSafe the JSON is pure ASCII, so its UTF-8 byte count equals its
                // character count.
                send(ex, 200, "application/json; charset=utf-8", htmlSafe(gson.toJson(answer)).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Login, UserRegistration, PasswordRequest and Category need no token; the six names in the
     * list need a matching user; any other name gives null, which handle turns into a 404.
     */
    private Object answer(String name, String method, Map<String, String> q, byte[] bytes, HttpExchange ex) {
        String body = new String(bytes, StandardCharsets.UTF_8);
        switch (name) {
            case "Login":
                // Login and registration also write the token into the response headers, hence the
                // response Headers are passed on.
                return login(gson.fromJson(body, LoginData.class), ex.getResponseHeaders());
            case "UserRegistration":
                return register(gson.fromJson(body, LoginData.class), ex.getResponseHeaders());
            case "PasswordRequest":
                return passwordRequest(gson.fromJson(body, LoginData.class));
            case "Category":
                return categories(q.get("pCountry"));
        }
        if (!Arrays.asList("Pointag", "UploadFile", "PriceCalculator", "ValutaPointag", "StripePay", "PayPal").contains(name)) {
            return null;
        }
        Headers h = ex.getRequestHeaders();
        // happ_ml is optional: a missing email is accepted, but a present one must equal the
        // token's email.
        User user = userOf(h.getFirst("happ_tkn"), h.getFirst("happ_ml"));
        if (user == null) {
            ApiResult r = new ApiResult();
            r.message = TOKEN_REFUSED;
            return r;
        }
        switch (name) {
            case "Pointag":
                // GET picks by parameter: idcats means the map search, idcat the notification
                // search, neither the caller's own list; idcats wins when both are present.
                if (method.equals("GET")) {
                    if (q.containsKey("idcats")) return search(user, q);
                    if (q.containsKey("idcat")) return searchForNotification(user, q);
                    return ownPointags(user);
                }
                // Any other method deletes when a value parameter is present, otherwise saves the
                // body as a new or edited pointag.
                if (q.containsKey("value")) return delete(user, Long.parseLong(q.get("value")));
                return save(user, gson.fromJson(body, Pointag.class));
            case "UploadFile":
                return upload(user, q.get("value"), bytes, h);
            case "PriceCalculator":
                return priceList(user, q.get("value1"), q.get("value2"));
            case "ValutaPointag":
                return rate(user, gson.fromJson(body, ValutazionePointag.class));
            case "StripePay":
                StripePaymentDesc stripe = gson.fromJson(body, StripePaymentDesc.class);
                // Only Stripe payments are checked against the price; PayPal passes amount 0 with
                // no amount check, so it only needs a non-empty payId.
                return pay(user, stripe.pointagid, stripe.token, stripe.amount, true);
            default: // PayPal
                PaypalPaymentDesc paypal = gson.fromJson(body, PaypalPaymentDesc.class);
                return pay(user, paypal.pointagId, paypal.payId, 0, false);
        }
    }

    // ---------------------------------------------------------------- users

    private LoginDataResult login(LoginData ld, Headers out) {
        LoginDataResult r = new LoginDataResult();
        User u;
        if (ld.UserType.equals("E")) {
            u = emailUser(ld.User);
            // The password must match exactly, while the email is matched ignoring case and the
            // spaces around the sent address.
            if (u == null || !u.data.Pass.equals(ld.Pass)) {
                r.message = "Email o password errati";
                return r;
            }
        } else {
            if (ld.SocialId.isEmpty()) {
                r.message = "Utente non riconosciuto";
                return r;
            }
            u = null;
            for (User x : users) {
                // No break, so if several users share the type and SocialId the last created one
                // wins.
                if (x.data.UserType.equals(ld.UserType) && x.data.SocialId.equals(ld.SocialId)) u = x;
            }
            if (u == null) u = newUser(ld);
        }
        r.result = true;
        r.loginData = profile(u, ld.Pass);
        // The token is also sent in the hrap_ response headers.
        tokenHeaders(u.token, out);
        return r;
    }

    /**
     * Rejects an empty email or password and an email already held by an E user; otherwise
     * UserType is forced to E, so registration never creates a social account.
     */
    private UserRegistrationResult register(LoginData ld, Headers out) {
        UserRegistrationResult r = new UserRegistrationResult();
        // A null User or Pass throws here, and handle answers it as an invalid request.
        if (ld.User.trim().isEmpty() || ld.Pass.isEmpty()) {
            r.message = "Email e password obbligatorie";
        } else if (emailUser(ld.User) != null) {
            r.message = "Email già registrata";
        } else {
            ld.UserType = "E";
            User u = newUser(ld);
            r.token = u.token;
            r.loginData = profile(u, ld.Pass);
            r.result = true;
            tokenHeaders(r.token, out);
        }
        return r;
    }

    private ApiResult passwordRequest(LoginData ld) {
        ApiResult r = new ApiResult();
        // Only reports whether an email user exists; nothing is sent and no state changes.
        r.result = emailUser(ld.User) != null;
        r.message = r.result ? "Richiesta inviata" : "Email non registrata";
        return r;
    }

    /**
     * Considers only UserType E accounts and returns the first match in creation order.
     */
    private User emailUser(String email) {
        for (User u : users) {
            if (u.data.UserType.equals("E") && u.data.User.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /**
     * Stops at the first token match; if an email is given and differs from the token's, ignoring
     * case, the result is null even though the token exists.
     */
    private User userOf(String token, String email) {
        for (User u : users) {
            if (u.token.token.equals(token)) {
                return email == null || email.equalsIgnoreCase(u.token.email) ? u : null;
            }
        }
        return null;
    }

    /** The stored profile, with the password the client sent (the app keeps it for its auto-login). */
    private static LoginData profile(User u, String pass) {
        // A new LoginData, so changes to the answer object never reach the stored user data.
        LoginData ld = new LoginData();
        ld.User = u.data.User;
        ld.Pass = pass;
        ld.UserType = u.data.UserType;
        ld.SocialId = u.data.SocialId;
        ld.Nominativo = u.data.Nominativo;
        ld.ScadenzaPassword = u.data.ScadenzaPassword;
        ld.SempreGratis = u.data.SempreGratis;
        return ld;
    }

    private static void tokenHeaders(Token t, Headers out) {
        // The response headers use the hrap_ prefix, unlike the happ_ request headers that userOf
        // reads.
        out.set("hrap_tokn", t.token);
        out.set("hrap_tkn_refr", t.tokenrefresh);
        out.set("hrap_tkn_expr", t.expiration);
        out.set("hrap_eml", t.email);
    }

    // ---------------------------------------------------------------- categories and prices

    private CategoryResult categories(String country) {
        // Tries the requested country, then the default only if nothing matched; e.g. pCountry=it
        // with no it categories returns the default ones. A missing pCountry is null, matches
        // nothing and also falls back.
        CategoryResult r = new CategoryResult();
        for (String c : new String[] {country, DEFAULT_COUNTRY}) {
            for (Category cat : categories) {
                if (cat.country.equalsIgnoreCase(c)) r.elenco.add(cat);
            }
            if (!r.elenco.isEmpty()) break;
        }
        // result is true even if both passes found nothing and the list is empty.
        r.result = true;
        return r;
    }

    /**
     * Returns the first list of the country, or else of the default, whose dateFrom to dateTo
     * range contains date, both ends included. Dates are compared as strings, so all must share a
     * format whose text order is date order, such as yyyy-MM-dd. isFirst tells the app whether the
     * caller's free pointag is still available.
     */
    private PriceListResult priceList(User user, String date, String country) {
        PriceListResult r = new PriceListResult();
        for (String c : new String[] {country, DEFAULT_COUNTRY}) {
            for (PriceList pl : priceLists) {
                if (pl.country.equalsIgnoreCase(c) && pl.dateFrom.compareTo(date) <= 0 && pl.dateTo.compareTo(date) >= 0) {
                    r.priceList = pl;
                    r.result = true;
                    r.isFirst = !user.freeUsed;
                    return r;
                }
            }
        }
        r.message = "Nessun listino per il " + date;
        return r;
    }

    // ---------------------------------------------------------------- pointags

    private PointagListResult ownPointags(User user) {
        // All the caller's pointags, paid or not, with distance 0 and the rating fields set by
        // answered.
        PointagListResult r = new PointagListResult();
        for (Pointag p : pointags.values()) {
            if (p.idUser == user.id) r.elenco.add(answered(p, user, 0));
        }
        r.result = true;
        return r;
    }

    /** Paid pointags of the categories (0 = all) whose event point is within radius, event on or after datafiltro. */
    private PointagListResult search(User user, Map<String, String> q) {
        // Underscore-separated ids, e.g. 3_5 keeps categories 3 and 5; a 0 anywhere in the list
        // keeps all.
        List<String> ids = Arrays.asList(q.get("idcats").split("_"));
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        double radius = Double.parseDouble(q.get("radius"));
        String from = q.get("datafiltro");
        PointagListResult r = new PointagListResult();
        for (Pointag p : pointags.values()) {
            // Metres from the query point to the event point, also returned as distanza.
            double d = distance(lat, lon, p.eveLat, p.eveLon);
            if (p.paid && (ids.contains("0") || ids.contains(String.valueOf(p.idCategoria))) && d <= radius
                    && (from == null || p.dataEvento.compareTo(from) >= 0)) {
                r.elenco.add(answered(p, user, d));
            }
        }
        r.result = true;
        return r;
    }

    /** Paid pointags of the category (0 = all) whose notification point is within radius, today in the notification window. */
    private PointagListResult searchForNotification(User user, Map<String, String> q) {
        // A missing or non-numeric idcat throws NumberFormatException, which handle answers as an
        // invalid request.
        int idcat = Integer.parseInt(q.get("idcat"));
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        double radius = Double.parseDouble(q.get("radius"));
        // A pointag qualifies from its dataNotifica through its dataEvento, both days included,
        // comparing ISO date strings.
        String today = LocalDate.now().toString();
        PointagListResult r = new PointagListResult();
        for (Pointag p : pointags.values()) {
            // Measured to the notification point, not the event point that search uses.
            double d = distance(lat, lon, p.notLat, p.notLon);
            if (p.paid && (idcat == 0 || p.idCategoria == idcat) && d <= radius
                    && p.dataNotifica.compareTo(today) <= 0 && p.dataEvento.compareTo(today) >= 0) {
                r.elenco.add(answered(p, user, d));
            }
        }
        r.result = true;
        return r;
    }

    /**
     * Creates or edits an unpaid pointag of the caller. Price -1 asks for the one free pointag:
     * refused once used, otherwise stored with price 0 and already paid. Every other save leaves
     * the pointag unpaid, so payment must follow through pay.
     */
    private PointagResult save(User user, Pointag p) {
        PointagResult r = new PointagResult();
        boolean free = p.price == -1;
        if (free && user.freeUsed) {
            r.message = "Il pointag gratuito è già stato usato";
            return r;
        }
        Pointag old = pointags.get(p.pointagId);
        // A non-zero id must name an existing unpaid pointag of the caller; e.g. another user's id
        // answers not found, and the caller's paid one answers not modifiable.
        if (p.pointagId != 0 && (old == null || old.idUser != user.id || old.paid)) {
            r.message = old == null || old.idUser != user.id ? "Pointag non trovato" : "Pointag già pagato: non modificabile";
            return r;
        }
        String today = LocalDate.now().toString();
        // old is null here only when pointagId was 0, since issued ids start at 1; an edit keeps
        // the first creation date.
        if (old == null) {
            p.pointagId = ++lastPointagId;
            p.dataCreazione = today;
        } else {
            p.dataCreazione = old.dataCreazione;
        }
        // A body without documenti gets an empty list, so upload can iterate it later.
        if (p.documenti == null) p.documenti = new ArrayList<>();
        for (PointagDoc d : p.documenti) {
            // Stored bytes are removed only for names already carrying this pointag's prefix, i.e.
            // files uploaded earlier; a never-uploaded document marked for deletion just leaves
            // the list.
            if (d.PleaseDelete && d.Name.startsWith(p.pointagId + "-")) files.remove(d.Name);
        }
        p.documenti.removeIf(d -> d.PleaseDelete);
        // Owner, last edit date and paid are always set here, whatever the client sent.
        p.idUser = user.id;
        p.lastEdit = today;
        p.paid = false;
        if (free) {
            p.price = 0;
            p.paid = true;
            user.freeUsed = true;
        }
        // Replaces the old object whole, so fields missing from the body are lost rather than
        // merged.
        pointags.put(p.pointagId, p);
        r.result = true;
        r.nuovoid = p.pointagId;
        return r;
    }

    /**
     * Only the owner may delete; ratings and stored files go too, e.g. id 1 removes 1-a.jpg but
     * not 11-a.jpg, since the dash ends the prefix.
     */
    private PointagDeleteResult delete(User user, long id) {
        PointagDeleteResult r = new PointagDeleteResult();
        Pointag p = pointags.get(id);
        if (p == null || p.idUser != user.id) {
            r.message = "Pointag non trovato";
            return r;
        }
        pointags.remove(id);
        ratings.remove(id);
        files.keySet().removeIf(name -> name.startsWith(id + "-"));
        r.result = true;
        r.pointagid = id;
        return r;
    }

    /**
     * The pointag comes from the happ_id_pt header, the name from the value parameter, the bytes
     * from the raw body. The name must already be listed on the pointag as its image or a
     * document, either as sent or in stored form, so uploading again replaces the bytes.
     */
    private UploadFileResult upload(User user, String name, byte[] bytes, Headers h) {
        UploadFileResult r = new UploadFileResult();
        String id = h.getFirst("happ_id_pt");
        // The header is trimmed; a non-numeric value throws and is answered as an invalid request.
        Pointag p = id == null ? null : pointags.get(Long.parseLong(id.trim()));
        if (p == null || p.idUser != user.id || name == null || name.isEmpty()) {
            r.message = "Pointag non trovato";
            return r;
        }
        // E.g. pointag 7 and name a.pdf give 7-a.pdf, the key PointagFile later serves.
        String stored = p.pointagId + "-" + name;
        List<PointagDoc> candidates = new ArrayList<>();
        // The image is searched before the documents, so if both list the same name the image
        // takes the file.
        if (p.fileImmagine != null) candidates.add(p.fileImmagine);
        candidates.addAll(p.documenti);
        for (PointagDoc d : candidates) {
            if (d.Name.equals(name) || d.Name.equals(stored)) {
                files.put(stored, bytes);
                d.isFromWeb = true;
                // The listed entry is renamed to its stored name and changed in place on the
                // stored pointag, so no save is needed.
                d.Name = stored;
                d.Size = bytes.length;
                String descri = h.getFirst("happ_descri_pt");
                // The description header applies only to documents, never to the image.
                if (descri != null && !descri.isEmpty() && d != p.fileImmagine) d.Descrizione = descri;
                r.result = true;
                return r;
            }
        }
        r.message = "Il pointag non ha il file " + name;
        return r;
    }

    // ---------------------------------------------------------------- ratings and payments

    private ValutazionePointagResult rate(User user, ValutazionePointag v) {
        ValutazionePointagResult r = new ValutazionePointagResult();
        if (!pointags.containsKey(v.pointagId)) {
            r.message = "Pointag non trovato";
            return r;
        }
        // Keyed by user, so rating again replaces the earlier vote instead of adding one.
        ratings.computeIfAbsent(v.pointagId, k -> new HashMap<>()).put(user.id, v.valore);
        r.valutazione = average(v.pointagId);
        r.result = true;
        return r;
    }

    /**
     * Plain mean of all votes, 0.0 when there are none; e.g. votes 4 and 5 give 4.5.
     */
    private Double average(long pointagId) {
        Map<Long, Double> votes = ratings.get(pointagId);
        if (votes == null || votes.isEmpty()) return 0.0;
        double sum = 0;
        for (double v : votes.values()) sum += v;
        return sum / votes.size();
    }

    /** Sets the distance, the average rating and the asking user's own one on a pointag about to be answered. */
    private Pointag answered(Pointag p, User user, double distanza) {
        // Writes into the stored pointag itself, so these values stay on it until the next answer.
        p.distanza = distanza;
        p.valutazione = average(p.pointagId);
        Double own = ratings.getOrDefault(p.pointagId, new HashMap<>()).get(user.id);
        // The caller's own vote rounded half up, e.g. 3.5 gives 4; 0 if the caller has not rated.
        p.punteggio = own == null ? 0 : (int) Math.round(own);
        return p;
    }

    /**
     * Checks ownership, then already paid, then a non-empty payment token or id, then for Stripe
     * an amount within half a cent of price; e.g. price 10 accepts 10.004 but not 10.01. Only the
     * first failing check is reported, and success only sets the paid flag.
     */
    private ApiResult pay(User user, long pointagId, String payToken, double amount, boolean checkAmount) {
        ApiResult r = new ApiResult();
        Pointag p = pointags.get(pointagId);
        if (p == null || p.idUser != user.id) {
            r.message = "Pointag non trovato";
        } else if (p.paid) {
            r.message = "Pointag già pagato";
        } else if (payToken == null || payToken.isEmpty()) {
            r.message = "Pagamento non autorizzato";
        } else if (checkAmount && Math.abs(amount - p.price) >= 0.005) {
            r.message = "Importo diverso dal prezzo del pointag";
        } else {
            p.paid = true;
            r.result = true;
        }
        return r;
    }

    // ---------------------------------------------------------------- helpers

    /** Haversine distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Splits on & and on the first = of each pair, decoding both parts as UTF-8, with + becoming a
     * space. A pair without = gets an empty value and a repeated key keeps its last value; e.g.
     * a=1&b&a=2 gives a=2 and b empty.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The app reads every body through Html.fromHtml, so characters beyond ASCII go as HTML entities. */
    private static String htmlSafe(String json) {
        StringBuilder sb = new StringBuilder();
        // Works on code points, so a character outside the Basic Multilingual Plane becomes one
        // entity rather than two surrogate ones; e.g. è becomes &#232;.
        json.codePoints().forEach(c -> {
            if (c < 128) sb.append((char) c);
            else sb.append("&#").append(c).append(';');
        });
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact length is announced before writing; closing the body stream ends the response.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private <T> T load(String resource, TypeToken<T> type) {
        // A missing resource yields a null stream, which the reader constructor rejects with
        // NullPointerException before the catch here can apply.
        try (InputStreamReader in = new InputStreamReader(HereAppServer.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return gson.fromJson(in, type.getType());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private static Pointag newPointag() {
        try {
            // Allocates a Pointag without running any constructor, so fields start at null, 0 or
            // false and Gson then fills only those present in the JSON.
            return UnsafeAllocator.INSTANCE.newInstance(Pointag.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
