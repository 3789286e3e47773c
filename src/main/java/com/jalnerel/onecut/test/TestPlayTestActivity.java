/*
 * Test screen that drives a native media player through the VideoView's MediaController. Picked
 * video and audio files are resolved to paths with FilePathResolver and added as tracks, and
 * buttons play, pause, stop, seek, set the volume, toggle full screen, export to a file and decode
 * frames to pictures. Paths picked before the player exists wait in pendingVideoPath and
 * pendingAudioPath until onPlayCreated applies them. The player callback and the progress bar
 * listener share progressBar, durationText and seekTracking, so user dragging and playback
 * progress do not overwrite each other. Export runs on a new thread and picture decoding reports
 * through a listener, each guarded by its own flag.
 */
package com.jalnerel.onecut.test;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnerel.onecut.nativelib.FFPlayer;
import com.jalnerel.onecut.nativelib.FFmpeg;
import com.jalnerel.onecut.nativelib.FFmpegUtil;
import com.jalnerel.onecut.nativelib.media.MediaController;
import com.jalnerel.onecut.nativelib.media.VideoView;
import com.picas.onecut.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 播放器使用解析及测试程序
 *
 */
public class TestPlayTestActivity
        extends AppCompatActivity {

    private MediaController mediaController;
    private TextView videoPathText;
    private TextView audioPathText;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * picked video from a picked audio file.
     */
    private int videoRequestCode = 100;
    private int audioRequestCode = 101;
    private TextView progressText;

    private SeekBar progressBar;
    /**
     * Formatted total duration, set in updateDuration and reused by the progress label on every
     * bar change.
     */
    private String durationText = "";
    /**
     * True while the user drags the progress bar; onProgress then leaves the bar alone, and
     * onProgressChanged turns each new position into a seek.
     */
    private boolean seekTracking = false;
    private SeekBar volumeBar;
    /**
     * Paths picked before the player was created; onPlayCreated adds them as tracks and resets
     * them to null.
     */
    private String pendingVideoPath = null;
    private String pendingAudioPath = null;
    private boolean enabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this file exists it becomes the pending video, and its durations and size are
        // printed through the FFmpeg utilities.
        File testFile = new File(Environment.getExternalStorageDirectory(), "002.rmvb");
        // 通过ffmpeg获取音视频时长和画面尺寸
        if(testFile.exists()){
            pendingVideoPath = testFile.getAbsolutePath();
            System.out.println("Video duration: " + FFmpeg.getUtils2().getVideoDuration(testFile.getAbsolutePath()));
            System.out.println("Audio duration: " + FFmpeg.getUtils2().getAudioDuration(testFile.getAbsolutePath()));
            int[] videoSize = FFmpeg.getUtils2().getVideoSize(testFile.getAbsolutePath());
            // getVideoSize is read as width at index 0 and height at index 1.
            System.out.println("Video Size: w:h=" + videoSize[0] + ":" + videoSize[1]);
        }

        // init layout
        setContentView(R.layout.cg);

        videoPathText = (TextView) findViewById(R.id.mw);
        audioPathText = (TextView) findViewById(R.id.bh);
        videoPathText.setText(getString(R.string.video_path, "N/A"));
        audioPathText.setText(getString(R.string.video_path, "N/A"));

        VideoView videoView = (VideoView) findViewById(R.id.kt);
        mediaController = videoView.getMediaController();
        mediaController.forceUseSWDecode(false);
        mediaController.useOpenGL(false);
        mediaController.setPlayerCallback(new MediaController.PlayerCallback() {
            // Wall-clock time of the last onPlayStart, used by onPlayEnd to print how long
            // playback actually lasted.
            long startTime;

            @Override
            public void onPlayCreated() {
                // Pending paths are applied once; clearing each field keeps them from being added
                // again on a later onPlayCreated.
                if(pendingVideoPath != null){
                    appendVideoTrack(pendingVideoPath);
                    pendingVideoPath = null;
                }
                if(pendingAudioPath != null){
                    appendAudioTrack(pendingAudioPath);
                    pendingAudioPath = null;
                }
                updateDuration();
            }

            private void updateDuration() {
                long[] infos;
                infos = mediaController.getDuration();
                // The first element is divided by 1000 into whole seconds, the bar's unit, e.g.
                // 125500 gives a max of 125 and a label of 00:02:05.
                long duration = infos[0]/1000;
                durationText = formatTime(duration);
                progressBar.setMax((int) duration);

                progressText.setText(getString(R.string.play_progress_2, formatTime(0), durationText));
            }

            @Override
            public void onPlayStart() {
                System.out.println("onStart");
                updateDuration();
                // Volume is restored from the volume bar, e.g. progress 40 of max 100 gives 0.4.
                mediaController.setVolume((volumeBar.getProgress()*1f/volumeBar.getMax()));
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onPlayPause(long playPosition) {

            }

            @Override
            public void onPlayResume() {

            }

            @Override
            public void onProgress(long playPosition, long timeSincePlay) {
                if(!seekTracking) {
                    // The position is divided by 1000 to match the bar's seconds; updates are
                    // skipped while the user drags.
                    progressBar.setProgress((int) playPosition / 1000);
                }
            }

            @Override
            public void onPlayEnd(int reason) {
                progressBar.setProgress(0);
                System.out.println("onStop, 实际播放时间："+formatTime((System.currentTimeMillis() - startTime)/1000));
            }

            @Override
            public void onWindowChanged(int width, int height) {
                // 画面长宽
            }
        });

        progressText = (TextView) findViewById(R.id.f);
        progressText.setText(getString(R.string.play_progress, formatTime(0)));
        progressBar = (SeekBar) findViewById(R.id.e);
        progressBar.setMax(0);
        progressBar.setProgress(0);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last second sought during the current drag, so repeated events for the same second
            // issue no extra seek. It is reset to 0 when the drag ends.
            int lastProgress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label follows every change, whether it comes from playback or from the user.
                progressText.setText(getString(R.string.play_progress_2, formatTime(i), durationText));
                if(seekTracking) { // i单位是秒
                    if(lastProgress != i){
                        lastProgress = i;
                        // Bar progress is in seconds, so a position of 90 becomes a seek to 90000.
                        long seekTime = i*1000;
                        long seekResult = mediaController.seek(seekTime);
                        System.out.println("seek: "+seekTime+", seek_result="+seekResult);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTracking = false;
                lastProgress = 0;
            }
        });

        final TextView volumeText = (TextView) findViewById(R.id.n7);
        volumeText.setText(getString(R.string.volume_progress, "100%"));
        volumeBar = (SeekBar) findViewById(R.id.n6);
        volumeBar.setMax(100);
        volumeBar.setProgress(100);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Scales the 0 to 100 bar to 0 to 1, e.g. 75 gives 0.75, and applies it to the
                // main audio track.
                float vol = i*1f / volumeBar.getMax();
                volumeText.setText(getString(R.string.volume_progress, i+"%"));
                mediaController.setMainAudioTrackVolume(vol);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Opens a picker for any openable video; the result arrives in onActivityResult under
     * videoRequestCode.
     */
    public void onAddVideo(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, videoRequestCode);
    }

    /**
     * Playback is stopped before all video tracks are removed, and both path labels are reset.
     */
    public void onClearVideo(View view) {
        mediaController.stop();
        mediaController.removeAllVideoTrack();
        videoPathText.setText(getString(R.string.video_path, "N/A"));
        audioPathText.setText(getString(R.string.video_path, "N/A"));
    }

    public void onAddAudio(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, audioRequestCode);
    }

    /**
     * Playback is stopped first, then every audio track is dropped.
     */
    public void onClearAudio(View view) {
        mediaController.stop();
        mediaController.removeAllAudioTrack();
        audioPathText.setText(getString(R.string.video_path, "N/A"));
    }

    public void onFullScreenSwitch(View view){
        if(mediaController.isFullScreen()){
            System.out.println("scale: full screen false");
            mediaController.fullScreen(false);
        } else {
            System.out.println("scale: full screen true");
            mediaController.fullScreen(true);
        }
    }

    /**
     * Blocks a second export while one is running. It is cleared by onFinish, or directly when
     * export returns a negative code.
     */
    boolean exporting = false;
    /**
     * Exports the current tracks to out.mp4 on external storage from a new thread, so the UI
     * thread does not wait on the export call.
     */
    public void onPlayExport(View view) {
        if(exporting){
            showMessage("正在执行导出操作，请稍后...");
            return;
        }

        final Thread thread = new Thread(){

            @Override
            public void run() {
                int execute = mediaController.export(new File(Environment.getExternalStorageDirectory(), "out.mp4").getPath(),
                        1080, 720, 0, 0, 23,
                        FFPlayer.ExportSpeed.MEDIUM,
                        FFPlayer.ExportLatency.NONE,
                        new FFPlayer.ExportListener() {

                    @Override
                    public void onProgress(float progress) {
                        // Progress is multiplied by 100 before printing, e.g. 0.4567 prints 45.67.
                        System.out.println(String.format(Locale.getDefault(), "export: progress: %.2f", progress * 100));
                    }

                    @Override
                    public void onFinish(int resultCode) {
                        exporting = false;
                        String msg;
                        // A negative code is an error, shown in decimal and as its negation in
                        // hex, e.g. -2 shows as -2(0x00000002). A code of 1 means cancelled, and
                        // any other code counts as completed.
                        if(resultCode < 0){
                            msg = String.format(Locale.getDefault(), "导出异常, err=%d(0x%08x)", resultCode, -resultCode);
                        } else if(resultCode == 1) {
                            msg = "导出操作被取消";
                        } else {
                            msg = "导出完成";
                        }

                        showMessage(msg);
                        System.out.println(msg);
                    }
                });

                // A negative return means the export never started, so onFinish is not relied on
                // to clear the flag.
                if(execute < 0){
                    exporting = false;
                    String msg = String.format(Locale.getDefault(), "导出操作执行失败, err=%d(0x%08x)", execute, -execute);
                    showMessage(msg);
                    System.out.println(msg);
                }

            }
        };
        // The flag is set before the thread starts, so a tap that arrives before the thread runs
        // is already rejected.
        exporting = true;
        thread.start();
    }

    /**
     * Refuses to play without a video track, and shows a failure message when play returns false.
     */
    public void onPlayStart(View view) {
        if(mediaController.getVideoTrackList().isEmpty()){
            showMessage("请至少添加一个视频文件");
            return;
        }
        if(!mediaController.play()) {
            showMessage("播放失败");
        }
    }

    public void onPlayPause(View view) {
        mediaController.pause();
    }

    /**
     * Besides stopping, this resets the bar to 0 and shows the progress label without a duration.
     */
    public void onPlayStop(View view) {
        mediaController.stop();
        progressBar.setProgress(0);
        progressText.setText(getString(R.string.play_progress, formatTime(0)));
    }

    /**
     * Id returned by decodeVideoToPictures, kept so the next tap can cancel that task.
     */
    long pictureTaskId;
    boolean decodingPicture = false;
    /**
     * Toggles picture decoding: a tap while decoding cancels the task; otherwise a new decode of a
     * fixed file on external storage starts, writing JPEG pictures into the out directory there.
     */
    public void showFrame(View view) {
        FFmpeg.getPlayer2();
        mediaController.getPlayerId();

        if(decodingPicture){
            decodingPicture = false;
            FFmpeg.getUtils2().cancelPictureDecode(pictureTaskId);
            System.out.println("picture: cancel");
        } else {
            System.out.println("picture: start: " + Thread.currentThread().getId());
            File in = new File(Environment.getExternalStorageDirectory(), "17369184-1-16.mp4");
            final long startTime = System.nanoTime();
            pictureTaskId = FFmpeg.getUtils2().decodeVideoToPictures(in.getAbsolutePath(), new File(Environment.getExternalStorageDirectory(), "out").getPath(), "ic", 200, 200, FFmpegUtil.PictureFormat.JPEG, 0, 10 * 1000, 1000, false, new FFmpegUtil.DecodeListener() {
                @Override
                public void onDecodeProgress(int messageType, String message) {
                    System.out.println("picture: " + message + ", id=" + Thread.currentThread().getId());
                }

                @Override
                public void onDecodeEnd(int exitValue) {
                    // Elapsed nanoseconds become milliseconds, printed as whole seconds plus a
                    // three-digit remainder, e.g. 65432 prints 00:01:05.432.
                    long duration = (System.nanoTime() - startTime) / 1000000;
                    String msg = String.format(Locale.getDefault(), "picture: end, time：%s", formatTime(duration / 1000) + "." + String.format(Locale.getDefault(), "%03d", duration % 1000));
                    System.out.println(msg);
                    // onDecodeEnd clears the flag, so the next tap starts a new decode instead of
                    // cancelling.
                    decodingPicture = false;
                    showMessage("图片解析完成");
                }
            }, true);

            // Only a positive task id marks decoding as running; otherwise the next tap starts a
            // new decode instead of cancelling.
            if (pictureTaskId > 0) {
                decodingPicture = true;
            }
        }
    }

    /**
     * Handles both pickers. A cancelled or empty result is ignored, and the picked Uri must
     * resolve to an existing file before it is used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK || data == null) return;

        // 解析视频路径
        String path = FilePathResolver.resolvePath(this, data.getData());
        if(path == null){
            showMessage("未获取到视频路径");
            return;
        }

        if(!new File(path).exists()){
            showMessage("选择的视频不存在");
            return;
        }

        // Tracks are added only once the player exists; before that the path is held for
        // onPlayCreated, and a later pick before creation replaces the earlier one.
        if(requestCode == videoRequestCode){
            if(mediaController.playerIsCreated()) {
                appendVideoTrack(path);
            } else {
                pendingVideoPath = path;
            }
        } else if(requestCode == audioRequestCode){
            if(mediaController.playerIsCreated()) {
                appendAudioTrack(path);
            } else {
                pendingAudioPath = path;
            }
        }
    }

    /**
     * The first video becomes the main track and later ones go through addVideoTrack. The label
     * then lists every video track, numbered from 1, each on its own line.
     */
    private void appendVideoTrack(String path){
        if(mediaController.getVideoTrackList().isEmpty()){
            MediaController.VideoTrack videoTrack = new MediaController.VideoTrack();
            videoTrack.setUrl(path);
            videoTrack.setIgnoreAudioTrack(false);
            mediaController.setMainTrack(videoTrack);
        } else {
            MediaController.VideoTrack videoTrack = new MediaController.VideoTrack();
            videoTrack.setUrl(path);
            videoTrack.setIgnoreAudioTrack(false);
            mediaController.addVideoTrack(videoTrack, -1);
        }

        StringBuilder sb = new StringBuilder();
        List<MediaController.VideoTrack> videoTrackList = mediaController.getVideoTrackList();
        for(int i=0; i<videoTrackList.size(); i++){
            sb.append("\r\n[").append(i + 1).append("]: ").append(videoTrackList.get(i).getUrl());
        }
        sb.append("\r\n");

        videoPathText.setText(getString(R.string.video_path, sb.toString()));
    }

    /**
     * Adds the file as an audio track with offset and start 0 and volume 1, then rebuilds the
     * numbered audio label the same way as for video.
     */
    private void appendAudioTrack(String path) {
        MediaController.AudioTrack track = new MediaController.AudioTrack();
        track.setUrl(path);
        track.setTimeOffset(0);
        track.setTimeStart(0);
        track.setTimeEnd(-1);
        track.setVolumePercent(1f);
        mediaController.addAudioTrack(track);

        StringBuilder sb = new StringBuilder();
        List<MediaController.AudioTrack> audioTrackList = mediaController.getAudioTrackList();
        for(int i=0; i<audioTrackList.size(); i++){
            sb.append("\r\n[").append(i + 1).append("]: ").append(audioTrackList.get(i).getUrl());
        }
        sb.append("\r\n");
        audioPathText.setText(getString(R.string.video_path, sb.toString()));
    }

    private void showMessage(String message){
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, with hours not wrapped, e.g. 3725
     * gives 01:02:05 and 90000 gives 25:00:00.
     */
    private static String formatTime(long second){
        int ss = (int) (second % 60);
        int mm = (int) ((second / 60) % 60);
        int hh = (int) ((second / 60) / 60);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hh, mm, ss);
    }

}
