/*
 * Shows a preview of one local file whose path arrives in the launching intent, and picks an image
 * view, an audio player or a video view from the file's extension. Images are decoded straight
 * into an ImageView, and video goes to a VideoView that starts itself once prepared. Audio uses
 * one MediaPlayer owned by the activity, with Play, Pause, Stop, Rewind and Forward buttons whose
 * visibility follows the player state. While audio plays, a TimerTask refreshes the progress bar
 * and time label every half second. onDestroy cancels the timer and releases the player.
 */
package com.dalmenex.hereapp.viewers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.utils.CSUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ImagePreviewActivity extends Activity {

    /**
     * Title text view, found inside the toolbar layout rather than directly in the activity
     * layout.
     */
    TextView mTitle;

    ImageButton btnAudioPlay, btnAudioPause, btnAudioStop, btnAudioFor, btnAudioRew;
    TextView textAudioTitle, textAudioDurata;
    ProgressBar progresAudio;
    VideoView videoViewer;

    /**
     * Holds the refresh task most recently built by defineTask; Play, Pause, Stop and completion
     * all cancel it.
     */
    TimerTask task;
    /**
     * One timer thread for the activity's lifetime; every task from defineTask is scheduled on it,
     * and onDestroy cancels it.
     */
    final Timer timer = new Timer();

    /**
     * Track length in milliseconds, read once after prepare and shown as the right half of the
     * time label.
     */
    int duration = 0;
    int seekvalue = 0;
    /**
     * Used only for audio; the VideoView plays video through its own player.
     */
    final MediaPlayer player = new MediaPlayer();
    int audio_duration = 0;

    /**
     * Full path read from the intent; solonome holds the part that CSUtil.getFileName extracts,
     * which is shown as the audio title.
     */
    String nomefile;
    String solonome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        mTitle = (TextView) findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
        mTitle.setTypeface(CSUtil.getTypefaceFiraSansMedium(getApplicationContext()), Typeface.NORMAL);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setText(getString(R.string.title_activity_multimedia_preview));

        ImageView imagePreview = (ImageView) findViewById(R.id.imagePreview);
        RelativeLayout zoneAudio = (RelativeLayout) findViewById(R.id.zoneAudioPlayer);
        RelativeLayout zoneVideo = (RelativeLayout) findViewById(R.id.zoneVideo);

        // All three zones start hidden, so only the one matching the file type becomes visible; an
        // unrecognised type leaves none of them shown.
        imagePreview.setVisibility(View.INVISIBLE);
        zoneAudio.setVisibility(View.INVISIBLE);
        zoneVideo.setVisibility(View.INVISIBLE);

        videoViewer = (VideoView)findViewById(R.id.videoView);

        // setVideoPath in LoadVideo prepares the video asynchronously, so playback starts here
        // once it is ready; requestLayout lets the view resize to the video's dimensions.
        videoViewer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {

                videoViewer.requestLayout();
                videoViewer.postInvalidateDelayed(1000);
                videoViewer.postInvalidate();
                videoViewer.start();
                videoViewer.setVisibility(View.VISIBLE);
                videoViewer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            }

        });

        btnAudioPause = (ImageButton) findViewById(R.id.imgbutAudioPause);
        btnAudioPlay = (ImageButton) findViewById(R.id.imgbutAudioPlay);
        btnAudioRew = (ImageButton) findViewById(R.id.imgbutAudioRewind);
        btnAudioFor = (ImageButton) findViewById(R.id.imgbutAudioForward);
        btnAudioStop = (ImageButton) findViewById(R.id.imgbutAudioStop);
        textAudioTitle = (TextView) findViewById(R.id.textAudioTitle);
        textAudioDurata = (TextView) findViewById(R.id.textAudioDurata);
        progresAudio = (ProgressBar) findViewById(R.id.progressBarAudio);

        btnAudioPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // start() resumes from the current position, which is where Pause left it, or zero
                // after Stop or completion.
                if (!player.isPlaying()) {

                    btnAudioPause.setVisibility(View.VISIBLE);
                    btnAudioStop.setVisibility(View.VISIBLE);
                    btnAudioPlay.setVisibility(View.GONE);

                    btnAudioFor.setVisibility(View.VISIBLE);
                    btnAudioRew.setVisibility(View.VISIBLE);

                    // A cancelled TimerTask cannot be scheduled again, so each Play builds a fresh
                    // task before the refresh restarts; the one before is cancelled, so one runs.
                    task.cancel();
                    defineTask();
                    task.run();

                    player.start();

                    textAudioDurata.setText(CSUtil.getElapsedTimeHoursMinutesSecondsString(player.getCurrentPosition()) + " - " + CSUtil.getElapsedTimeHoursMinutesSecondsString(duration));

                }

            }
        });

        btnAudioPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancelling the task freezes the progress bar at the paused position until Play
                // builds a new task.
                if (player.isPlaying()) {

                    btnAudioPause.setVisibility(View.GONE);
                    btnAudioStop.setVisibility(View.VISIBLE);
                    btnAudioPlay.setVisibility(View.VISIBLE);

                    btnAudioFor.setVisibility(View.GONE);
                    btnAudioRew.setVisibility(View.GONE);

                    task.cancel();
                    player.pause();

                    textAudioDurata.setText(CSUtil.getElapsedTimeHoursMinutesSecondsString(player.getCurrentPosition()) + " - " + CSUtil.getElapsedTimeHoursMinutesSecondsString(duration));

                }
            }
        });

        btnAudioStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                btnAudioPause.setVisibility(View.GONE);
                btnAudioStop.setVisibility(View.GONE);
                btnAudioPlay.setVisibility(View.VISIBLE);

                btnAudioFor.setVisibility(View.GONE);
                btnAudioRew.setVisibility(View.GONE);

                // Pausing and seeking to zero, rather than calling stop(), keeps the player
                // prepared, so Play can start it again without another prepare.
                player.pause();
                player.seekTo(0);

                task.cancel();

                textAudioDurata.setText(CSUtil.getElapsedTimeHoursMinutesSecondsString(player.getCurrentPosition()) + " - " + CSUtil.getElapsedTimeHoursMinutesSecondsString(duration));

            }
        });

        btnAudioRew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (player.isPlaying()) {

                    // step back by a twentieth of the track
                    int seekPositionBkw = player.getCurrentPosition() - (player.getDuration() / 20);
                    // With a 200000 ms track the step is 10000 ms, so from 4000 ms the target of
                    // -6000 is clamped to 0.
                    if (seekPositionBkw < 0) {
                        seekPositionBkw = 0;
                    }

                    player.seekTo(seekPositionBkw);
                    progresAudio.setProgress(player.getCurrentPosition());

                    textAudioDurata.setText(CSUtil.getElapsedTimeHoursMinutesSecondsString(player.getCurrentPosition()) + " - " + CSUtil.getElapsedTimeHoursMinutesSecondsString(duration));

                }

            }

        });

        btnAudioFor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (player.isPlaying()) {

                    // step forward by a twentieth of the track
                    int seekPositionFwd = player.getCurrentPosition() + (player.getDuration() / 20);
                    // With a 200000 ms track at position 195000, the target of 205000 is clamped
                    // to 200000, the end of the track.
                    if (seekPositionFwd > player.getDuration()) {
                        seekPositionFwd = player.getDuration();
                    }

                    player.seekTo(seekPositionFwd);
                    progresAudio.setProgress(player.getCurrentPosition());

                    textAudioDurata.setText(CSUtil.getElapsedTimeHoursMinutesSecondsString(player.getCurrentPosition()) + " - " + CSUtil.getElapsedTimeHoursMinutesSecondsString(duration));

                }

            }

        });

        // Runs when the track plays to its end; the controls return to the same layout as after
        // Stop, and seeking to zero lets Play restart the track from the beginning.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {

                btnAudioPause.setVisibility(View.GONE);
                btnAudioStop.setVisibility(View.GONE);
                btnAudioPlay.setVisibility(View.VISIBLE);

                btnAudioFor.setVisibility(View.GONE);
                btnAudioRew.setVisibility(View.GONE);

                task.cancel();
                player.seekTo(0);

                progresAudio.setProgress(player.getCurrentPosition());

                textAudioDurata.setText(CSUtil.getElapsedTimeHoursMinutesSecondsString(player.getCurrentPosition()) + " - " + CSUtil.getElapsedTimeHoursMinutesSecondsString(duration));

            }
        });


        // The "PREVNMF" extra carries the file path that every branch below reads.
        nomefile = getIntent().getStringExtra("PREVNMF");
        solonome = CSUtil.getFileName(nomefile);

        if(nomefile!= "") {

            // CSUtil maps the extension to a type tag; only the IMG, MP3 and MOV tags are handled
            // here.
            String filetype = CSUtil.getFileType(CSUtil.getFileExtension(nomefile));

            if (filetype.equals("IMG")) {

                imagePreview.setVisibility(View.VISIBLE);

                File imgFile = new File(nomefile);
                // If the file is missing, the image view stays visible but empty.
                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    imagePreview.setImageBitmap(myBitmap);
                }

            }
            else if(filetype.equals("MP3")){

                zoneAudio.setVisibility(View.VISIBLE);
                textAudioTitle.setText(solonome);
                LoadAudio(nomefile);

            }
            else if(filetype.equals("MOV")){

                zoneVideo.setVisibility(View.VISIBLE);
                LoadVideo();

            }

        }

    }

    /**
     * Attaches a MediaController anchored to the video view as the on-screen playback controls;
     * setting the path starts preparation, which ends in the onPrepared listener registered in
     * onCreate.
     */
    private void LoadVideo(){

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoViewer);

        videoViewer.setMediaController(mediaController);
        videoViewer.setVideoPath(nomefile);

    }

    /**
     * Prepares the audio synchronously and shows only the Play control; on an IOException the
     * trace is printed and Play is hidden too, as the player cannot start.
     */
    private void LoadAudio(String pNome){

        try {

                btnAudioPause.setVisibility(View.GONE);
                btnAudioStop.setVisibility(View.GONE);
                btnAudioPlay.setVisibility(View.VISIBLE);

                btnAudioFor.setVisibility(View.GONE);
                btnAudioRew.setVisibility(View.GONE);

                player.setDataSource(nomefile);
                player.setVolume(1, 1);
                // prepare() blocks until the file is ready, and the getDuration call below gives a
                // usable length only after it succeeds.
                player.prepare();

                duration = player.getDuration();
                // The progress maximum equals the duration in milliseconds, so positions from
                // getCurrentPosition map onto the bar directly; a three-minute track gives a
                // maximum of 180000.
                progresAudio.setMax(duration);
                progresAudio.setProgress(0);

                textAudioTitle.setText(solonome);
                textAudioDurata.setText(CSUtil.getElapsedTimeHoursMinutesSecondsString(0) + " - " + CSUtil.getElapsedTimeHoursMinutesSecondsString(duration));

                // Building and scheduling the task here means the button handlers have a task to
                // cancel as soon as audio is loaded.
                defineTask();

        } catch (IOException e) {
                e.printStackTrace();
                btnAudioPlay.setVisibility(View.GONE);
        }
    }

    // Refreshes the audio progress and elapsed time every half second on the UI thread.
    void defineTask(){

        // Timer calls run() on its own background thread, so the view updates are posted to the
        // progress bar's UI thread instead of being done here.
        task = new TimerTask() {

            @Override
            public void run() {
                progresAudio.post(new Runnable() {

                    @Override
                    public void run() {
                        // This check skips updates while the player is paused or stopped.
                        if (player.isPlaying()) {
                            progresAudio.setProgress(player.getCurrentPosition());
                            textAudioDurata.setText(CSUtil.getElapsedTimeHoursMinutesSecondsString(player.getCurrentPosition()) + " - " + CSUtil.getElapsedTimeHoursMinutesSecondsString(duration));
                        }
                    }
                });
            }
        };

        // The first run happens at once and later runs follow every 500 ms; each call adds a new
        // task to the same timer.
        timer.schedule(task, 0, 500);

    }

    @Override
    protected void onDestroy() {
        // Stopping the timer first prevents new refresh ticks; release then frees the player's
        // resources, after which the player can no longer be used.
        timer.cancel();
        player.release();
        super.onDestroy();
    }

}
