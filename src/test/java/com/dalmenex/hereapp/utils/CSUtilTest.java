/*
 * Checks CSUtil's conversions and csAlarmUtil.setAlarm under Robolectric, using the real
 * application context. The alarm test makes three setAlarm calls in a row on the same saved
 * MyAppSettings state and the same shadow AlarmManager, so their order matters: the first call
 * starts from no saved notification time, and the next two start from times written just before
 * each call.
 */
package com.dalmenex.hereapp.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CSUtil's date, file type, cloud name and radius/delay helpers; csAlarmUtil's start offset. */
@RunWith(RobolectricTestRunner.class)
public class CSUtilTest {
    /**
     * The application context from Robolectric; its cache directory holds a real file for getPath.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void dateEOreConvertite() {
        assertEquals("2017-03-09", CSUtil.dateToString(CSUtil.stringToDate("2017-03-09")));
        // A dd/MM/yyyy string given to stringToDate yields today's date, not 9 March 2017.
        assertEquals(CSUtil.dateToString(Calendar.getInstance().getTime()), CSUtil.dateToString(CSUtil.stringToDate("09/03/2017")));
        // A month written as text yields a date in the year 2000.
        assertTrue(CSUtil.dateToString(CSUtil.stringToDate("2017-mar-09")).startsWith("2000-"));
        assertEquals("09/03/2017", CSUtil.stringToDateStringIta("2017-03-09"));
        // A date already in dd/MM/yyyy form passes through unchanged.
        assertEquals("09/03/2017", CSUtil.stringToDateStringIta("09/03/2017"));
        // 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s, each part padded to two digits.
        assertEquals("01:02:05", CSUtil.getElapsedTimeHoursMinutesSecondsString(3725000));
    }

    @Test
    public void tipoDiFileDaNomeEdEstensione() throws Exception {
        // Only the part after the last dot is taken, lower-cased, so "a.tar.GZ" gives "gz".
        assertEquals("gz", CSUtil.getFileExtension("a.tar.GZ"));
        assertEquals("IMG", CSUtil.getFileType(CSUtil.getFileExtension("Foto.JPEG")));
        assertEquals("IMG", CSUtil.getFileType("png"));
        assertEquals("MP3", CSUtil.getFileType("mp3"));
        assertEquals("MOV", CSUtil.getFileType("mp4"));
        assertEquals("MOV", CSUtil.getFileType("3gp"));
        assertEquals("EXCEL", CSUtil.getFileType("xlsx"));
        assertEquals("PDF", CSUtil.getFileType("pdf"));
        assertEquals("WORD", CSUtil.getFileType("doc"));
        // An unknown extension gives an empty string, not null.
        assertEquals("", CSUtil.getFileType("txt"));
        assertTrue(CSUtil.isImage("bmp"));
        assertFalse(CSUtil.isImage("pdf"));
        assertEquals("menu.pdf", CSUtil.getFileName("/sdcard/Download/menu.pdf"));
        File menu = new File(ctx.getCacheDir(), "menu.pdf");
        Files.write(menu.toPath(), new byte[] {1, 2, 3});
        // Three bytes are written, so the object getPath returns reports size 3.
        assertEquals(3, CSUtil.getPath(ctx, Uri.fromFile(menu)).size);
    }

    @Test
    public void nomeDaCloudANomeLocale() {
        // The leading "12-" is dropped and the title's spaces become underscores: "Festa_di_paese"
        // + "-" + "foto.jpg".
        assertEquals("Festa_di_paese-foto.jpg", CSUtil.fromCloudNameToFisicalName("12-foto.jpg", "Festa di paese"));
        // Only the number before the first dash is dropped; the dash inside "menu-2017" stays.
        assertEquals("Sagra-menu-2017.pdf", CSUtil.fromCloudNameToFisicalName("7-menu-2017.pdf", "Sagra"));
    }

    @Test
    public void raggiEIntervalliDallaPosizione() {
        // Item 10 is 10,000 m. An out-of-range item such as 99 gives 0 instead of throwing.
        assertEquals(10000, CSUtil.getNotificheRadiusFromItemNumber(ctx, 10));
        assertEquals(0, CSUtil.getNotificheRadiusFromItemNumber(ctx, 99));
        assertEquals(6, CSUtil.getNotificheItemNumberFromRadius(ctx, 2000));
        // A radius that is not one of the list values, such as 1234, maps back to item 0.
        assertEquals(0, CSUtil.getNotificheItemNumberFromRadius(ctx, 1234));
        assertEquals(1000, CSUtil.getEventRadiusFromItemNumber(ctx, 4));
        assertEquals(3, CSUtil.getEventItemNumberFromRadius(ctx, 500));
        // Position 0 is a delay of 0, the value SettingsTest uses to cancel the alarm.
        assertEquals(0, CSUtil.getDelaymmsTimeFromItemPos(ctx, 0));
        assertEquals(3 * 3600 * 1000, CSUtil.getDelaymmsTimeFromItemPos(ctx, 3));
        // 48 h = 172,800,000 ms, which still fits in an int (maximum 2,147,483,647).
        assertEquals(48 * 3600 * 1000, CSUtil.getDelaymmsTimeFromItemPos(ctx, 7));
        assertEquals(24, CSUtil.getDelayHoursFromItemPos(ctx, 6));
    }

    @Test
    public void allarmeSubitoAlPrimoAvvioPoiAlTempoRimastoEDopo10SecondiSeScaduto() {
        ShadowAlarmManager allarmi = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        long adesso = Calendar.getInstance().getTimeInMillis();
        long primo = csAlarmUtil.setAlarm(ctx);
        assertTrue(primo - adesso < 2000);
        long riferimento = new MyAppSettings(ctx).get_last_time_notification();
        assertTrue(riferimento >= adesso && riferimento <= primo);
        assertEquals(3600 * 1000L, allarmi.getScheduledAlarms().get(0).getIntervalMs());

        MyAppSettings sett = new MyAppSettings(ctx);
        // The last notification was 2 h ago and the delay is 1 h, so the alarm is overdue and is
        // set 10 s ahead. The 12 s upper bound allows for run time.
        sett.set_last_time_notification(adesso - 2 * 3600 * 1000L);
        sett.setTimer_delay(1);
        sett.save();
        adesso = Calendar.getInstance().getTimeInMillis();
        long scaduto = csAlarmUtil.setAlarm(ctx);
        assertTrue(scaduto - adesso >= 10000 && scaduto - adesso < 12000);
        // Setting the alarm again replaces the earlier one rather than adding a second.
        assertEquals(1, allarmi.getScheduledAlarms().size());
        assertEquals(scaduto, allarmi.getScheduledAlarms().get(0).getTriggerAtMs());

        // timer_delay is still 1 from above. 60 − 20 leaves 40 min (2,400,000 ms); the bounds
        // allow about a minute of slack below and 2 s above.
        sett.set_last_time_notification(adesso - 20 * 60 * 1000L);
        sett.save();
        long rimasto = csAlarmUtil.setAlarm(ctx) - adesso;
        assertTrue(rimasto > 39 * 60 * 1000L && rimasto <= 40 * 60 * 1000L + 2000);
    }
}
