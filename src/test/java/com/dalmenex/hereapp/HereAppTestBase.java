/*
 * Prepares every Robolectric test. Before each test it starts a fresh HereAppServer on the port of
 * web_api_address and empties the geocoder answers, and after the test it stops the server. Tests
 * find MainActivity's fragments by tag and wait with attendi, which idles the main looper and
 * polls, because the app's network AsyncTasks answer from other threads. backend calls the same
 * HTTP API with the token headers, so a test can check what the app stored.
 */
package com.dalmenex.hereapp;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.server.HereAppServer;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend replacement on web_api_address's port for each test and drives MainActivity
 * as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class, shadows = ShadowGeocoderFisso.class)
public abstract class HereAppTestBase {
    protected HereAppServer server;
    /**
     * Set only by backendMuto; from then on it, not server, holds the port.
     */
    private HttpServer muto;

    /** The port of web_api_address, where the tests' backend listens. */
    private static int porta() {
        // The test server binds the very port the app calls, so the app reaches it without any
        // change.
        return android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.web_api_address)).getPort();
    }

    @Before
    public void avviaServer() throws Exception {
        server = HereAppServer.start(porta());
        // A new list for each test, so geocoder answers set by one test never carry into the next.
        ShadowGeocoderFisso.indirizzi = new ArrayList<>();
    }

    @After
    public void fermaServer() {
        // backendMuto has already stopped server when muto exists, so exactly one of the two is
        // stopped here.
        if (muto != null) muto.stop(0);
        else server.stop();
    }

    /** From here on the backend answers every call with 200 and an empty body. */
    protected void backendMuto() throws IOException {
        // The real server must release the port before muto can bind it.
        server.stop();
        muto = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta()), 0);
        muto.createContext("/", ex -> {
            // A length of -1 means no body: clients get status 200 and read nothing.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        muto.start();
    }

    /** Runs the main looper until the condition holds, while the AsyncTasks talk to the server. */
    protected static void attendi(Callable<Boolean> condizione) throws Exception {
        // At most 400 rounds of 25 ms, about 10 seconds, before the test fails.
        for (int i = 0; i < 400; i++) {
            // Idling first delivers what the AsyncTasks posted back to the main thread, so the
            // condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.call()) return;
            Thread.sleep(25);
        }
        fail("condizione non raggiunta");
    }

    /** Runs the main looper until the AsyncTasks started so far have answered: they run one at a time. */
    protected static void attendiTask() throws Exception {
        // execute uses AsyncTask's serial executor, so this empty task can finish only after every
        // task queued before it.
        AsyncTask<Void, Void, Void> ultimo = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... niente) {
                return null;
            }
        }.execute();
        attendi(() -> ultimo.getStatus() == AsyncTask.Status.FINISHED);
    }

    protected static Fragment schermo(MainActivity act, String tag) {
        Fragment f = act.getFragmentManager().findFragmentByTag(tag);
        // A fragment found by tag but not added counts as absent, so a wait ends only when the
        // screen is really attached.
        return f != null && f.isAdded() ? f : null;
    }

    protected static void attendiSchermo(final MainActivity act, final String tag) throws Exception {
        attendi(() -> schermo(act, tag) != null);
    }

    /** Launches MainActivity and waits for the login screen (or the search screen of a notification). */
    protected MainActivity avvia(Intent intent) throws Exception {
        // setup runs create, start and resume, so the first fragment transaction is under way
        // before the wait.
        final MainActivity act = (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
        // A notification intent opens the search screen instead of the login.
        attendi(() -> schermo(act, "LOGIN") != null || schermo(act, "POINTAGCERCA") != null);
        return act;
    }

    /** A registered email user, as the backend holds it. */
    protected Token utente(String email, String password) {
        LoginData ld = new LoginData();
        ld.User = email;
        ld.Pass = password;
        ld.Nominativo = "Utente";
        return server.addUser(ld);
    }

    /** Logs in through the login screen's form and waits for my pointags. */
    protected MainActivity avviaConLogin(String email, String password) throws Exception {
        // The user must exist on the server before the form is submitted.
        utente(email, password);
        MainActivity act = avvia(null);
        View v = schermo(act, "LOGIN").getView();
        ((EditText) v.findViewById(R.id.editEmail)).setText(email);
        ((EditText) v.findViewById(R.id.editPassword)).setText(password);
        v.findViewById(R.id.buttonLogin).performClick();
        attendiSchermo(act, "MIEIPOINTAG");
        return act;
    }

    protected static void menu(MainActivity act, int itemId) {
        RoboMenu m = new RoboMenu(act);
        // The activity builds its own menu into m, so findItem returns its real items and the
        // selection runs the app's handler.
        act.onCreateOptionsMenu(m);
        act.onOptionsItemSelected(m.findItem(itemId));
    }

    /** Calls the backend with the user's token headers, as the app's API classes do; null unless 200. */
    protected static byte[] backend(String metodo, String percorso, Token t, String corpo) throws IOException {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.web_api_address) + percorso);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(metodo);
        if (t != null) {
            c.setRequestProperty("happ_tkn", t.token);
            c.setRequestProperty("happ_ml", t.email);
        }
        if (corpo != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(corpo.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request; any status but 200 returns null instead of letting
        // getInputStream throw.
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    protected static MyAppSettings impostazioni() {
        // A new settings object reads what the app has persisted, so each call sees the latest
        // save.
        return new MyAppSettings(RuntimeEnvironment.getApplication());
    }
}
