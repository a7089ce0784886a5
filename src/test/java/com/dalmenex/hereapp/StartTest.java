/*
 * Both tests start MainActivity with no login through the base class's avvia. The first expects
 * the nine categories that the test backend serves and prints the title, the category count and
 * every visible non-empty text to standard output. The second makes the backend reply with nothing
 * before start-up and expects an empty category list with the login screen still shown.
 */
package com.dalmenex.hereapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * MainActivity opens on the home screen, loads the categories from the backend, then shows
 * the login screen. Run alone, it is the README's start command: it prints what the screen shows.
 */
public class StartTest extends HereAppTestBase {

    @Test
    public void avvioCaricaCategorieEMostraLogin() throws Exception {
        MainActivity act = avvia(null);

        // 9 is the number of categories the test backend serves.
        assertEquals(9, act.elenco_categorie.size());
        assertNotNull(schermo(act, "LOGIN"));

        StringBuilder testi = new StringBuilder();
        raccogliTesti(act.findViewById(R.id.container), testi);
        System.out.println("Titolo: " + act.getTitle());
        System.out.println("Categorie: " + act.elenco_categorie.size());
        System.out.println("Testi:" + testi);
    }

    @Test
    public void rispostaVuotaDelleCategorieMostraIlLogin() throws Exception {
        // This must come before avvia, since the categories are loaded during start-up.
        backendMuto();
        MainActivity act = avvia(null);
        assertEquals(0, act.elenco_categorie.size());
        assertNotNull(schermo(act, "LOGIN"));
    }

    private static void raccogliTesti(View v, StringBuilder testi) {
        // A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with its whole
        // subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Views with empty text are skipped. Texts are collected depth-first in child order, one
        // per indented line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            testi.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                raccogliTesti(((ViewGroup) v).getChildAt(i), testi);
    }
}
