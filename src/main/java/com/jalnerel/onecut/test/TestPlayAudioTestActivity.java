/*
 * Manual test screen for one audio player instance, created in onCreate and destroyed in
 * onDestroy. A hard-coded remote URL is loaded on a worker thread, while files picked through the
 * system chooser are loaded on the main thread. The progress seek bar works in whole seconds and
 * is converted to milliseconds for seekTo. The seeking flag, shared between the player callback
 * and the seek bar listener, keeps playback updates from moving the thumb while the user drags it.
 */
package com.jalnerel.onecut.test;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnerel.onecut.nativelib.FFAudioPlayer;
import com.jalnerel.onecut.nativelib.FFmpeg;
import com.picas.onecut.R;

import java.io.File;
import java.util.Locale;

public class TestPlayAudioTestActivity extends AppCompatActivity {

    private Button loadButton;
    private Button playButton;
    private Button stopButton;

    private TextView pathText;
    private TextView progressText;

    private SeekBar progressSeekBar;
    private SeekBar volumeSeekBar;
    private int requestCode = 101;
    private String durationText = "";
    private boolean seeking = false;

    private long playerId = 0;

    private final FFAudioPlayer player = FFmpeg.getAudioPlayer2();

    String audioUrl = "https://cdn.media-host.example/upload/audio/sample.mp3";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player is created before setContentView, and its callbacks use views that are only
        // looked up further down.
        playerId = player.createPlayer(new FFAudioPlayer.PlayerCallback() {
            @Override
            public final void onStart() {
                // Divided by 1000 so that the seek bar maximum uses the same second units that
                // formatTime expects.
                long duration = player.getDuration(playerId);
                duration /= 1000;
                durationText = formatTime(duration);
                progressSeekBar.setMax((int) duration);
                progressSeekBar.setProgress(0);
                progressText.setText(getString(R.string.play_progress_2, formatTime(0), durationText));
                System.out.println("onStart");
                // Applies the volume slider's current value as a 0 to 1 fraction as playback
                // starts.
                player.setVolume(playerId, volumeSeekBar.getProgress() * 1.0f / volumeSeekBar.getMax());
            }

            @Override
            public final void onProgress(long current, long duration) {
                // Player updates are skipped while the user drags, so the thumb does not jump back
                // under the finger.
                if (!seeking) {
                    progressSeekBar.setProgress((int) current / 1000);
                }
            }

            @Override
            public final void onLoading() {
                System.out.println("Loading...");
            }

            @Override
            public final void onLoaded() {
                System.out.println("Loading OK");
            }

            @Override
            public final void onStop() {
                progressSeekBar.setProgress(0);
                System.out.println("onStop");
            }
        });
        System.out.println("playerId: " + playerId);


        setContentView(R.layout.cf);
        loadButton = findViewById(R.id.hk);
        playButton = findViewById(R.id.hi);
        stopButton = findViewById(R.id.hl);

        pathText = findViewById(R.id.bh);
        pathText.setText(getString(R.string.video_path, ""));
        progressText = findViewById(R.id.f);
        progressText.setText(getString(R.string.play_progress, formatTime(0)));

        progressSeekBar = findViewById(R.id.e);
        progressSeekBar.setMax(0);
        progressSeekBar.setProgress(0);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The last position already sent to seekTo, so repeated change events for the same
            // second do not seek twice.
            int lastProgress = 0;

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressText.setText(getString(R.string.play_progress_2, formatTime(progress), durationText));
                if (seeking && lastProgress != progress) {
                    lastProgress = progress;
                    // Seconds are converted back to the player's milliseconds. For example,
                    // progress 90 seeks to 90000.
                    player.seekTo(playerId, progress * 1000);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                lastProgress = 0;
            }
        });

        TextView volumeText = findViewById(R.id.n7);
        volumeText.setText(getString(R.string.volume_progress, "100%"));
        volumeSeekBar = findViewById(R.id.n6);
        volumeSeekBar.setMax(100);
        volumeSeekBar.setProgress(100);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 50 with a maximum of 100 gives a volume of 0.5.
                float volume = progress * 1.0f / volumeSeekBar.getMax();
                volumeText.setText(getString(R.string.volume_progress, (progress + "%")));
                player.setVolume(playerId, volume);
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    public void onAddAudio(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestCode);
    }

    public void onClearAudio(View view) {
        player.stop(playerId);
        // Loads null as the source after stopping.
        player.load(playerId, null);
        pathText.setText(getString(R.string.video_path, "N/A"));
    }

    /**
     * All three buttons are disabled while the load runs. On failure only Load is re-enabled, and
     * on success Load and Play are.
     */
    public void onPlayLoad(View view) {
        loadButton.setEnabled(false);
        playButton.setEnabled(false);
        stopButton.setEnabled(false);
        showMessage("开始加载...");
        new Thread() {
            @Override
            public void run() {
                // The load runs on a worker thread, and a negative result counts as failure. UI
                // changes are posted back with runOnUiThread.
                if (player.load(playerId, audioUrl) < 0) {
                    runOnUiThread(() -> {
                        showMessage("加载失败");
                        loadButton.setEnabled(true);
                    });
                } else {
                    // Refers to the thread object's own showLoadComplete below. getString inside
                    // it resolves to the activity's method.
                    runOnUiThread(this::showLoadComplete);
                }
            }

            private void showLoadComplete() {
                showMessage("加载完成");
                loadButton.setEnabled(true);
                playButton.setEnabled(true);
                pathText.setText(getString(R.string.video_path, audioUrl));
            }
        }.start();
    }

    public void onPlayStart(View view) {
        int status = player.play(playerId);
        // Status -1 means the player was destroyed and -2 means there is no source, as the
        // messages say. Any other value counts as started.
        if (status == -1) {
            showMessage("播放器已经销毁，请重新创建播放器");
        } else if (status == -2) {
            showMessage("没有播放源，请重新设置播放源");
        } else {
            playButton.setEnabled(true);
            stopButton.setEnabled(true);
        }
    }

    public void onPlayPause(View view) {
        // Pause is called only when isPlaying reports 0.
        if (player.isPlaying(playerId) == 0) {
            player.pause(playerId);
        }
    }

    public void onPlayStop(View view) {
        player.stop(playerId);
        progressSeekBar.setProgress(0);
        progressText.setText(getString(R.string.play_progress, formatTime(0)));
        loadButton.setEnabled(true);
        playButton.setEnabled(false);
        stopButton.setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            String path = FilePathResolver.resolvePath(this, uri);
            if (path == null) {
                showMessage("未获取到视频路径");
            } else {
                File videoFile = new File(path);
                if (!videoFile.exists()) {
                    showMessage("选择的视频不存在");
                } else {
                    // The field requestCode is shadowed by the parameter, so this.requestCode is
                    // compared. A load also requires a positive player id.
                    if (requestCode == this.requestCode && playerId > 0) {
                        player.load(playerId, path);
                        pathText.setText(getString(R.string.video_path, path));
                    }
                }
            }
        }
    }

    private void showMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * For example, 3725 seconds gives sec 5, then 62 minutes gives min 2 and hour 1, so the result
     * is "01:02:05".
     */
    private static String formatTime(long seconds) {
        int sec = (int) (seconds % 60);
        seconds /= 60;
        int min = (int) (seconds % 60);
        int hour = (int) (seconds / 60);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player created in onCreate, so a new activity instance always gets a fresh id.
        player.destroyPlayer(playerId);
    }
}
