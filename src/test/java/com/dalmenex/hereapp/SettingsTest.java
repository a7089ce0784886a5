/*
 * Logs a user in, opens the settings screen and changes its spinners. It then checks the values
 * MyAppSettings stored and the repeating alarm held by Robolectric's shadow AlarmManager. Finally
 * it removes a category, reopens the screen and checks that the saved category is still the one
 * selected.
 */
package com.dalmenex.hereapp;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.dalmenex.hereapp.models.Category;
import com.dalmenex.hereapp.servizi.AlarmReceiver;
import com.dalmenex.hereapp.utils.MyAppSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen saves category, notification interval (alarm set or cancelled) and radius. */
public class SettingsTest extends HereAppTestBase {

    @Test
    public void impostazioniSalvanoCategoriaIntervalloERaggio() throws Exception {
        MainActivity act = avviaConLogin("mario@prova.it", "segreta1");
        menu(act, R.id.action_impostazioni);
        attendiSchermo(act, "IMPOSTAZIONI");
        View v = schermo(act, "IMPOSTAZIONI").getView();
        ShadowAlarmManager allarmi = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));

        // Logging in has already scheduled one notification alarm.
        assertEquals(1, allarmi.getScheduledAlarms().size());
        seleziona(v, R.id.spinnerCateg, 4);
        seleziona(v, R.id.spinnerRadius, 2);
        // Notification position 0 means a delay of 0, which cancels the alarm instead of
        // scheduling one.
        seleziona(v, R.id.spinnerNotifiche, 0);
        // The selection is saved later, not inside setSelection, so the test polls the stored
        // value before checking the alarms.
        attendi(() -> impostazioni().getTimer_delay() == 0);
        assertEquals(0, allarmi.getScheduledAlarms().size());

        seleziona(v, R.id.spinnerNotifiche, 3);
        attendi(() -> impostazioni().getTimer_delay() == 3);
        assertEquals(1, allarmi.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm allarme = allarmi.getScheduledAlarms().get(0);
        // Position 3 is 3 hours: 3 × 3600 × 1000 = 10,800,000 ms. This matches
        // CSUtil.getDelaymmsTimeFromItemPos for position 3.
        assertEquals(3 * 3600 * 1000L, allarme.getIntervalMs());
        // The alarm's PendingIntent must target AlarmReceiver, which is the component that acts on
        // it.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(allarme.operation).getSavedIntent().getComponent().getClassName());

        MyAppSettings s = impostazioni();
        // The category is stored as the idcat 4, which was at position 4 before any removal. The
        // radius is stored as its spinner position, 2.
        assertEquals(4, s.getCategoria_ricerca());
        assertEquals(2, s.getRadius_notification());

        // Removing idcat 2 moves idcat 4 to an earlier position. The reopened spinner must
        // therefore pick its item by the saved idcat, not by a position.
        act.elenco_categorie.removeIf(c -> c.idcat == 2);
        // The old fragment is kept so the test can wait for a new instance, not find the old one.
        Fragment prima = schermo(act, "IMPOSTAZIONI");
        menu(act, R.id.action_impostazioni);
        attendi(() -> schermo(act, "IMPOSTAZIONI") != null && schermo(act, "IMPOSTAZIONI") != prima);
        // Runs pending main-looper work, such as the spinner's initial selection callback, before
        // the selection is read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner categorie = schermo(act, "IMPOSTAZIONI").getView().findViewById(R.id.spinnerCateg);
        assertEquals(4, ((Category) categorie.getSelectedItem()).idcat);
        // Reopening the screen must not have overwritten the saved category.
        assertEquals(4, impostazioni().getCategoria_ricerca());
    }

    /**
     * setSelection runs the spinner's listener, which is how the screen gets to save the change.
     */
    private static void seleziona(View v, int id, int pos) {
        ((Spinner) v.findViewById(id)).setSelection(pos);
    }
}
