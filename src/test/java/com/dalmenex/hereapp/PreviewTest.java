/*
 * Drives ImagePreviewActivity and PdfViewersActivity under Robolectric with real files written
 * into the app's external files directory, passing each file's absolute path in the PREVNMF extra.
 * The file helper picks the content from the name's extension, and avviata runs the activity
 * through setup, keeping the controller so a test can destroy it later. Each test checks which
 * zone (image, audio player or video) a file kind shows. The audio test walks the controls in
 * order: play, forward, pause, stop, replay, destroy, and then a source that fails to load. After
 * destroy, campo reads the player and timer fields by reflection because no view exposes them.
 */
package com.dalmenex.hereapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalmenex.hereapp.viewers.ImagePreviewActivity;
import com.dalmenex.hereapp.viewers.PdfViewersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ImagePreviewActivity (image, audio player, video) and PdfViewersActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class PreviewTest {

    /**
     * Creates or overwrites the named file. A .png name gets a real 8x6 PNG so the activity has
     * something to decode, and immagineMostrata checks that width of 8. Any other name gets three
     * bytes, which is enough because the media shadows are keyed by path, as addMediaInfo and
     * addException show.
     */
    private static File file(String nome) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), nome);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (nome.endsWith(".png")) Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write(new byte[] {1, 2, 3});
        }
        return f;
    }

    /**
     * Returns the activity after setup has taken it through create, start and resume, once the
     * test no longer needs the controller.
     */
    private static <T extends Activity> T apri(Class<T> classe, File f) {
        return avviata(classe, f).get();
    }

    /**
     * setup runs the whole start sequence inside this call, so media info or exceptions for the
     * path must be registered before it.
     */
    private static <T extends Activity> ActivityController<T> avviata(Class<T> classe, File f) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), classe).putExtra("PREVNMF", f.getAbsolutePath());
        return Robolectric.buildActivity(classe, i).setup();
    }

    /** A field of the screen that no view shows: the player and its timer. */
    private static Object campo(Activity act, String nome) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself. Renaming the
        // field makes this throw NoSuchFieldException.
        Field f = act.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(act);
    }

    private static int visibile(Activity act, int id) {
        return act.findViewById(id).getVisibility();
    }

    @Test
    public void immagineMostrata() throws Exception {
        ImagePreviewActivity act = apri(ImagePreviewActivity.class, file("foto.png"));
        ImageView img = act.findViewById(R.id.imagePreview);
        assertEquals(View.VISIBLE, img.getVisibility());
        // A width of 8 proves the bitmap decoded from the written file is displayed, not some
        // default drawable.
        assertEquals(8, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, visibile(act, R.id.zoneAudioPlayer));
        assertEquals(View.INVISIBLE, visibile(act, R.id.zoneVideo));
    }

    @Test
    public void audioPlayAvantiPausaStop() throws Exception {
        File f = file("canzone.mp3");
        // The duration of 200000 ms is 3 min 20 s, hence the "00:03:20" below. The media info must
        // exist before the activity prepares the player during setup.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        ActivityController<ImagePreviewActivity> c = avviata(ImagePreviewActivity.class, f);
        ImagePreviewActivity act = c.get();
        TextView durata = act.findViewById(R.id.textAudioDurata);
        assertEquals(View.VISIBLE, visibile(act, R.id.zoneAudioPlayer));
        assertEquals("canzone.mp3", ((TextView) act.findViewById(R.id.textAudioTitle)).getText().toString());
        // The label reads as position, then " - ", then duration, both as HH:MM:SS.
        assertEquals("00:00:00 - 00:03:20", durata.getText().toString());
        // Before playback only the play button is offered. The click below swaps it for pause.
        assertEquals(View.GONE, visibile(act, R.id.imgbutAudioPause));

        act.findViewById(R.id.imgbutAudioPlay).performClick();
        assertEquals(View.GONE, visibile(act, R.id.imgbutAudioPlay));
        assertEquals(View.VISIBLE, visibile(act, R.id.imgbutAudioPause));
        // Forward should move playback to 10 s. The label is refreshed off the test thread, so the
        // loop idles the main looper and sleeps 20 ms, up to 100 times (about 2 s), until the text
        // catches up.
        act.findViewById(R.id.imgbutAudioForward).performClick();
        for (int n = 0; n < 100 && !durata.getText().toString().startsWith("00:00:10"); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("00:00:10 - 00:03:20", durata.getText().toString());
        int avanzamento = ((ProgressBar) act.findViewById(R.id.progressBarAudio)).getProgress();
        // Progress is counted in milliseconds of the 200000 ms track, so 10 s is 10000. The upper
        // bound leaves up to a second of play after the jump.
        assertTrue("avanzamento " + avanzamento, avanzamento >= 10000 && avanzamento < 11000);

        // Pausing brings play back and hides forward, so forward is only available while playing.
        act.findViewById(R.id.imgbutAudioPause).performClick();
        assertEquals(View.VISIBLE, visibile(act, R.id.imgbutAudioPlay));
        assertEquals(View.GONE, visibile(act, R.id.imgbutAudioForward));
        act.findViewById(R.id.imgbutAudioStop).performClick();
        assertEquals(View.GONE, visibile(act, R.id.imgbutAudioStop));
        // Posted work from stop must run before play is pressed again. Otherwise the replay check
        // could see a stale label.
        shadowOf(Looper.getMainLooper()).idle();
        act.findViewById(R.id.imgbutAudioPlay).performClick();
        // Replaying after stop starts again from 00:00:00, so stop rewinds as well as halting.
        assertEquals("00:00:00 - 00:03:20", durata.getText().toString());

        c.destroy();
        // State END is what a MediaPlayer reaches after release(), so destroy must release the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) campo(act, "player")).getState());
        Timer timer = (Timer) campo(act, "timer");
        // A cancelled java.util.Timer rejects schedule with IllegalStateException, which proves
        // destroy also cancelled the timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() { }
        }, 0));

        File rotta = file("rotta.mp3");
        // addException makes setDataSource throw for this path. With an unreadable track the play
        // button stays GONE.
        ShadowMediaPlayer.addException(DataSource.toDataSource(rotta.getAbsolutePath()), new IOException("illeggibile"));
        assertEquals(View.GONE, visibile(apri(ImagePreviewActivity.class, rotta), R.id.imgbutAudioPlay));
    }

    @Test
    public void videoCaricatoEAvviato() throws Exception {
        File f = file("clip.mp4");
        ImagePreviewActivity act = apri(ImagePreviewActivity.class, f);
        VideoView video = act.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, visibile(act, R.id.zoneVideo));
        assertEquals(f.getAbsolutePath(), shadowOf(video).getVideoPath());
        // Robolectric never prepares the video on its own, so the test fires the prepared listener
        // with a null player. After that the VideoView must be in the started state.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void pdfConIlNomeDelFileNelTitolo() throws Exception {
        PdfViewersActivity act = apri(PdfViewersActivity.class, file("bando.pdf"));
        // The toolbar shows only the file name, not the full path passed in the extra.
        assertEquals("bando.pdf", ((TextView) act.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
