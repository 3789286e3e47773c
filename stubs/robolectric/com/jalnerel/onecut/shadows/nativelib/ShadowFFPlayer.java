// Stands in for the native library libplayer: FFPlayer, a timeline player that keeps tracks and time but draws nothing; export by ffmpeg.
package com.jalnerel.onecut.shadows.nativelib;

import android.graphics.Bitmap;
import android.view.Surface;

import com.jalnerel.onecut.nativelib.FFPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The timeline is the video clips in order (each [timeStart, timeEnd) of its file, timeEnd -1 =
 * to the end); audio, picture and text tracks, filters, rotation, volumes, fades and transitions
 * are kept as state. Ids are > 0 and unique over all tracks. Errors: -1 no such player, -2 no
 * such track or no clip, -3 not a readable media file, -5 ffmpeg could not be started, -16 an
 * export is running.
 * isPlaying/isIdle answer 0 for yes.
 */
@Implements(FFPlayer.class)
public class ShadowFFPlayer {
    private static final int VIDEO = 1, AUDIO = 2, IMAGE = 4, TEXT = 8, SOUND = VIDEO | AUDIO, OVERLAY = IMAGE | TEXT;

    private final Map<Long, Player> players = new HashMap<>();
    private long lastPlayerId;
    private int lastTrackId;

    private static final class Track implements Cloneable {
        int id, kind;
        String url, videoFilter = "", audioFilter = "", imageFilter = "", text, hexColor;
        Bitmap bitmap;
        boolean ignoreAudio, hasAudio, enabled = true;
        long timeStart, timeEnd, timeOffset, fileDuration, fadeIn, fadeOut;
        int overlayDuration, overlayIndex, rotate, width, height;
        float volume = 1f, x, y, rotateAngle, textSize, transparency;

        long length() {
            return Math.max(0, (timeEnd < 0 ? fileDuration : Math.min(timeEnd, fileDuration)) - timeStart);
        }

        Track copy() {
            try {
                return (Track) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private final class Player extends PlayClock {
        final List<Track> tracks = new ArrayList<>();
        final FFPlayer.PlayListener listener;
        final boolean forceSWDecode, useOpenGL;
        Surface surface;
        float volume = 1f;
        boolean fullScreen;
        Process export;
        boolean exportCancelled;

        Player(Surface surface, boolean forceSWDecode, boolean useOpenGL, FFPlayer.PlayListener listener) {
            super(ShadowFFPlayer.this);
            this.surface = surface;
            this.forceSWDecode = forceSWDecode;
            this.useOpenGL = useOpenGL;
            this.listener = listener;
        }

        List<Track> of(int kinds) {
            List<Track> list = new ArrayList<>();
            for (Track t : tracks) if ((t.kind & kinds) != 0) list.add(t);
            return list;
        }

        /**
         * Index in tracks before which a clip lands at the given place among the clips.
         */
        int clipIndex(int position) {
            List<Track> clips = of(VIDEO);
            return position >= 0 && position < clips.size() ? tracks.indexOf(clips.get(position)) : tracks.size();
        }

        @Override
        long total() {
            long total = 0;
            for (Track t : of(VIDEO)) total += t.length();
            return total;
        }

        @Override
        void onProgress(long position, long total) {
            listener.onProgress(position, total);
        }

        @Override
        void onEnd() {
            listener.onStop(0);
        }
    }

    private Track find(long playerId, int trackId, int kinds) {
        Player p = players.get(playerId);
        if (p != null) for (Track t : p.tracks) if (t.id == trackId && (t.kind & kinds) != 0) return t;
        return null;
    }

    /**
     * A track of the file, probed for its length (of the video stream, or audio for AUDIO); null
     * when the file has no such stream.
     */
    private Track probe(int kind, String url, long timeStart, long timeEnd) {
        Map<String, String> info = FfmpegTool.info(url);
        Track t = new Track();
        t.fileDuration = FfmpegTool.durationMs(info, kind == VIDEO ? "video" : "audio");
        if (t.fileDuration <= 0) return null;
        t.hasAudio = FfmpegTool.stream(info, "audio") >= 0;
        t.id = ++lastTrackId;
        t.kind = kind;
        t.url = url;
        t.timeStart = timeStart;
        t.timeEnd = timeEnd;
        return t;
    }

    private Track overlay(int kind, long timeStart, long timeEnd, float x, float y, int width, int height, float rotateAngle) {
        Track t = new Track();
        t.id = ++lastTrackId;
        t.kind = kind;
        t.timeStart = timeStart;
        t.timeEnd = timeEnd;
        t.x = x;
        t.y = y;
        t.width = width;
        t.height = height;
        t.rotateAngle = rotateAngle;
        return t;
    }

    @Implementation
    protected synchronized long createPlayer(Surface surface, boolean forceSWDecode, boolean useOpenGL, FFPlayer.PlayListener listener) {
        players.put(++lastPlayerId, new Player(surface, forceSWDecode, useOpenGL, listener));
        return lastPlayerId;
    }

    @Implementation
    protected synchronized int playerExist(long playerId) {
        return players.containsKey(playerId) ? 1 : 0;
    }

    @Implementation
    protected synchronized void setNewSurfaceView(long playerId, Surface surface) {
        Player p = players.get(playerId);
        if (p != null) p.surface = surface;
    }

    @Implementation
    protected synchronized void destroyPlayer(long playerId) {
        Player p = players.remove(playerId);
        if (p != null) {
            p.stop();
            if (p.export != null) p.export.destroy();
        }
    }

    /*******************************************视频轨道********************************************/

    @Implementation
    protected synchronized int setMainTrack(long playerId, String url, boolean ignoreAudio, long timeStart, long timeEnd) {
        Player p = players.get(playerId);
        if (p == null) return -1;
        Track t = url == null ? null : probe(VIDEO, url, timeStart, timeEnd);
        if (url != null && t == null) return -3;
        p.tracks.clear();
        p.seek(0);
        if (t == null) return 0;
        t.ignoreAudio = ignoreAudio;
        p.tracks.add(t);
        return t.id;
    }

    @Implementation
    protected synchronized int addVideoTrack(long playerId, String url, boolean ignoreAudio, long timeStart, long timeEnd,
                                             int overlayDuration, int overlayIndex, int position) {
        Player p = players.get(playerId);
        if (p == null) return -1;
        Track t = probe(VIDEO, url, timeStart, timeEnd);
        if (t == null) return -3;
        t.ignoreAudio = ignoreAudio;
        t.overlayDuration = overlayDuration;
        t.overlayIndex = overlayIndex;
        p.tracks.add(p.clipIndex(position), t);
        return t.id;
    }

    @Implementation
    protected synchronized int hasVideoTrack(long playerId) {
        Player p = players.get(playerId);
        return p == null ? -1 : p.of(VIDEO).size();
    }

    /**
     * The file itself is left alone.
     */
    @Implementation
    protected synchronized void removeVideoTrack(long playerId, int trackId, int removeFile) {
        Track t = find(playerId, trackId, VIDEO);
        if (t != null) players.get(playerId).tracks.remove(t);
    }

    @Implementation
    protected synchronized void modifyVideoTrackAttribute(long playerId, int trackId, long timeStart, long timeEnd,
                                                          int overlayDuration, int overlayIndex) {
        Track t = find(playerId, trackId, VIDEO);
        if (t == null) return;
        t.timeStart = timeStart;
        t.timeEnd = timeEnd;
        t.overlayDuration = overlayDuration;
        t.overlayIndex = overlayIndex;
    }

    /**
     * The new piece [time, end) follows the clip, with its settings and no transition.
     */
    @Implementation
    protected synchronized int splitVideoTrack(long playerId, int trackId, long time) {
        Track t = find(playerId, trackId, VIDEO);
        if (t == null || time <= t.timeStart || time >= t.timeStart + t.length()) return -2;
        Track piece = t.copy();
        piece.id = ++lastTrackId;
        piece.timeStart = time;
        piece.overlayDuration = 0;
        t.timeEnd = time;
        List<Track> tracks = players.get(playerId).tracks;
        tracks.add(tracks.indexOf(t) + 1, piece);
        return piece.id;
    }

    /**
     * Moves the clip to newIndex among the clips.
     */
    @Implementation
    protected synchronized int modifyVideoPosition(long playerId, int trackId, int newIndex, int extra) {
        Track t = find(playerId, trackId, VIDEO);
        if (t == null) return -2;
        Player p = players.get(playerId);
        if (newIndex < 0 || newIndex >= p.of(VIDEO).size()) return -2;
        p.tracks.remove(t);
        p.tracks.add(p.clipIndex(newIndex), t);
        return 0;
    }

    @Implementation
    protected synchronized void setVideoFilter(long playerId, int trackId, String videoFilterDesc) {
        Track t = find(playerId, trackId, VIDEO);
        if (t != null) t.videoFilter = videoFilterDesc;
    }

    @Implementation
    protected synchronized void setVideoRotate(long playerId, int trackId, int angle) {
        Track t = find(playerId, trackId, VIDEO);
        if (t != null) t.rotate = angle;
    }

    /*******************************************音频轨道********************************************/

    @Implementation
    protected synchronized int addAudioTrack(long playerId, String url, long timeOffset, long timeStart, long timeEnd, float volume) {
        Player p = players.get(playerId);
        if (p == null) return -1;
        Track t = probe(AUDIO, url, timeStart, timeEnd);
        if (t == null) return -3;
        t.timeOffset = timeOffset;
        t.volume = volume;
        p.tracks.add(t);
        return t.id;
    }

    @Implementation
    protected synchronized void removeAudioTrack(long playerId, int trackId) {
        Track t = find(playerId, trackId, AUDIO);
        if (t != null) players.get(playerId).tracks.remove(t);
    }

    @Implementation
    protected synchronized void modifyAudioTrackAttribute(long playerId, int trackId, long timeOffset, long timeStart, long timeEnd) {
        Track t = find(playerId, trackId, AUDIO);
        if (t == null) return;
        t.timeOffset = timeOffset;
        t.timeStart = timeStart;
        t.timeEnd = timeEnd;
    }

    /**
     * The main track is the first clip.
     */
    @Implementation
    protected synchronized void setMainAudioTrackVolume(long playerId, float volume) {
        Player p = players.get(playerId);
        if (p != null && !p.of(VIDEO).isEmpty()) p.of(VIDEO).get(0).volume = volume;
    }

    @Implementation
    protected synchronized void setAudioTrackVolume(long playerId, int trackId, float volume) {
        Track t = find(playerId, trackId, SOUND);
        if (t != null) t.volume = volume;
    }

    @Implementation
    protected synchronized void setAudioFilter(long playerId, int trackId, String audioFilterDesc) {
        Track t = find(playerId, trackId, SOUND);
        if (t != null) t.audioFilter = audioFilterDesc;
    }

    @Implementation
    protected synchronized void setAudioTrackFadeInDuration(long playerId, int trackId, long duration) {
        Track t = find(playerId, trackId, SOUND);
        if (t != null) t.fadeIn = duration;
    }

    @Implementation
    protected synchronized void setAudioTrackFadeOutDuration(long playerId, int trackId, long duration) {
        Track t = find(playerId, trackId, SOUND);
        if (t != null) t.fadeOut = duration;
    }

    /***********************************************图片********************************************/

    @Implementation
    protected synchronized int addImageTrack(long playerId, String url, long timeStart, long timeEnd,
                                             float x, float y, int width, int height, float rotateAngle) {
        Player p = players.get(playerId);
        if (p == null) return -1;
        if (FfmpegTool.size(url) == null) return -3;
        Track t = overlay(IMAGE, timeStart, timeEnd, x, y, width, height, rotateAngle);
        t.url = url;
        p.tracks.add(t);
        return t.id;
    }

    /**
     * A picture from memory: a rendered text.
     */
    @Implementation
    protected synchronized int addImageTrack2(long playerId, Bitmap bitmap, long timeStart, long timeEnd,
                                              float x, float y, int width, int height, float rotateAngle, Boolean useRawVideo) {
        Player p = players.get(playerId);
        if (p == null) return -1;
        if (bitmap == null) return -3;
        Track t = overlay(TEXT, timeStart, timeEnd, x, y, width, height, rotateAngle);
        // The player keeps its own pixels: the caller recycles the bitmap once it is handed over.
        t.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        p.tracks.add(t);
        return t.id;
    }

    @Implementation
    protected synchronized void removeImageTrack(long playerId, int trackId) {
        Track t = find(playerId, trackId, OVERLAY);
        if (t != null) players.get(playerId).tracks.remove(t);
    }

    @Implementation
    protected synchronized int hasImageTrack(long playerId) {
        Player p = players.get(playerId);
        return p == null ? -1 : p.of(IMAGE).size();
    }

    @Implementation
    protected synchronized void modifyImageTrackAttribute(long playerId, int trackId, long timeStart, long timeEnd,
                                                          float x, float y, int width, int height, float rotateAngle) {
        Track t = find(playerId, trackId, OVERLAY);
        if (t == null) return;
        t.timeStart = timeStart;
        t.timeEnd = timeEnd;
        t.x = x;
        t.y = y;
        t.width = width;
        t.height = height;
        t.rotateAngle = rotateAngle;
    }

    /**
     * Later overlays lie above earlier ones.
     */
    @Implementation
    protected synchronized void moveImageTrackToTop(long playerId, int trackId) {
        Track t = find(playerId, trackId, OVERLAY);
        if (t == null) return;
        players.get(playerId).tracks.remove(t);
        players.get(playerId).tracks.add(t);
    }

    @Implementation
    protected synchronized void setImageFilter(long playerId, int trackId, String pictureFilter) {
        Track t = find(playerId, trackId, OVERLAY);
        if (t != null) t.imageFilter = pictureFilter;
    }

    @Implementation
    protected synchronized void setImageTrackEnable(long playerId, int trackId, boolean enable) {
        Track t = find(playerId, trackId, OVERLAY);
        if (t != null) t.enabled = enable;
    }

    /**
     * The overlay's picture, fit into width x height (0 = its own size).
     */
    @Implementation
    protected synchronized Bitmap getCurrentImageFrame(long playerId, int trackId, int width, int height) {
        Track t = find(playerId, trackId, OVERLAY);
        if (t == null) return null;
        if (t.bitmap == null) return FfmpegTool.bitmap(FfmpegTool.frame(t.url, width, height));
        double scale = Math.min(1, Math.min(width > 0 ? (double) width / t.bitmap.getWidth() : 1,
                height > 0 ? (double) height / t.bitmap.getHeight() : 1));
        return scale == 1 ? t.bitmap : Bitmap.createScaledBitmap(t.bitmap, Math.max(1, (int) (t.bitmap.getWidth() * scale)),
                Math.max(1, (int) (t.bitmap.getHeight() * scale)), true);
    }

    /*********************************************文本图层******************************************/

    @Implementation
    protected synchronized void removeTextTrack(long playerId, int trackId) {
        removeImageTrack(playerId, trackId);
    }

    @Implementation
    protected synchronized int hasTextTrack(long playerId) {
        Player p = players.get(playerId);
        return p == null ? -1 : p.of(TEXT).size();
    }

    /**
     * Makes the overlay a text one.
     */
    @Implementation
    protected synchronized void modifyTextTrackAttribute(long playerId, int trackId, String textContent, String url,
                                                         String textHexColor, float textSize, float textX, float textY,
                                                         float textRotateAngle, float textTransparency,
                                                         long timeStart, long timeEnd) {
        Track t = find(playerId, trackId, OVERLAY);
        if (t == null) return;
        t.kind = TEXT;
        t.text = textContent;
        t.url = url;
        t.hexColor = textHexColor;
        t.textSize = textSize;
        t.x = textX;
        t.y = textY;
        t.rotateAngle = textRotateAngle;
        t.transparency = textTransparency;
        t.timeStart = timeStart;
        t.timeEnd = timeEnd;
    }

    @Implementation
    protected synchronized void moveTextTrackToTop(long playerId, int trackId) {
        moveImageTrackToTop(playerId, trackId);
    }

    @Implementation
    protected synchronized void setTextTrackEnable(long playerId, int trackId, boolean enable) {
        setImageTrackEnable(playerId, trackId, enable);
    }

    /*********************************************播放相关******************************************/

    /**
     * @return 0 started (onStart) or already playing, 2 resumed from pause
     */
    @Implementation
    protected synchronized int play(long playerId) {
        Player p = players.get(playerId);
        if (p == null) return -1;
        if (p.of(VIDEO).isEmpty()) return -2;
        if (p.state == PlayClock.PLAYING) return 0;
        boolean resume = p.state == PlayClock.PAUSED;
        p.start();
        if (resume) return 2;
        FfmpegTool.post(p.listener::onStart);
        return 0;
    }

    @Implementation
    protected synchronized int pause(long playerId) {
        Player p = players.get(playerId);
        if (p == null) return -1;
        if (p.state != PlayClock.PLAYING) return -2;
        p.pause();
        return 0;
    }

    /**
     * onStop(0) only when it was playing or paused.
     */
    @Implementation
    protected synchronized void stop(long playerId) {
        Player p = players.get(playerId);
        if (p == null || p.state == PlayClock.IDLE) return;
        p.stop();
        FfmpegTool.post(() -> p.listener.onStop(0));
    }

    @Implementation
    protected synchronized int isPlaying(long playerId) {
        Player p = players.get(playerId);
        return p == null ? -1 : p.state == PlayClock.PLAYING ? 0 : 1;
    }

    @Implementation
    protected synchronized int isIdle(long playerId) {
        Player p = players.get(playerId);
        return p == null ? -1 : p.state == PlayClock.IDLE ? 0 : 1;
    }

    /**
     * @return the position reached
     */
    @Implementation
    protected synchronized long seekTo(long playerId, long timestamp, FFPlayer.SeekFlag flag) {
        Player p = players.get(playerId);
        if (p == null) return -1;
        p.seek(timestamp);
        return p.position();
    }

    @Implementation
    protected synchronized void setVolume(long playerId, float volume) {
        Player p = players.get(playerId);
        if (p != null) p.volume = volume;
    }

    @Implementation
    protected synchronized float getVolume(long playerId) {
        Player p = players.get(playerId);
        return p == null ? -1 : p.volume;
    }

    /**
     * @return {total, clip 1, ..., clip n} in ms, null for no such player
     */
    @Implementation
    protected synchronized long[] getDurations(long playerId) {
        Player p = players.get(playerId);
        if (p == null) return null;
        List<Track> clips = p.of(VIDEO);
        long[] durations = new long[clips.size() + 1];
        for (int i = 0; i < clips.size(); i++) durations[0] += durations[i + 1] = clips.get(i).length();
        return durations;
    }

    @Implementation
    protected synchronized long getCurrentTime(long playerId) {
        Player p = players.get(playerId);
        return p == null ? -1 : p.position();
    }

    @Implementation
    protected synchronized void setSpeed(long playerId, float speed) {
        Player p = players.get(playerId);
        if (p != null) p.setSpeed(speed);
    }

    @Implementation
    protected synchronized void fullScreen(long playerId, boolean enable) {
        Player p = players.get(playerId);
        if (p != null) p.fullScreen = enable;
    }

    @Implementation
    protected synchronized boolean isFullScreen(long playerId) {
        Player p = players.get(playerId);
        return p != null && p.fullScreen;
    }

    /*****************************************视频编码、合成、导出*************************************/

    /**
     * Encodes the clips one after another into an H.264/AAC MP4 of width x height (letterboxed),
     * with each clip's volume (silence for clips without sound or with ignoreAudio), on a worker
     * thread. Progress 0..1, then onFinish: 0 done, 1 cancelled, -(ffmpeg's exit code) failed.
     */
    @Implementation
    protected synchronized int export(long playerId, String path, int width, int height, int frameRate, int bitRate,
                                      int quality, FFPlayer.ExportSpeed speed, FFPlayer.ExportLatency latency,
                                      FFPlayer.ExportListener listener) {
        Player p = players.get(playerId);
        if (p == null) return -1;
        if (p.export != null) return -16;
        List<Track> clips = p.of(VIDEO);
        if (clips.isEmpty()) return -2;
        List<String> cmd = new ArrayList<>(Arrays.asList(FfmpegTool.FFMPEG, "-y"));
        StringBuilder graph = new StringBuilder();
        StringBuilder concat = new StringBuilder();
        for (int i = 0; i < clips.size(); i++) {
            Track t = clips.get(i);
            String trim = "start=" + FfmpegTool.seconds(t.timeStart) + ":duration=" + FfmpegTool.seconds(t.length());
            cmd.addAll(Arrays.asList("-i", t.url));
            graph.append(String.format(Locale.ROOT, "[%d:v]trim=%s,setpts=PTS-STARTPTS,scale=%d:%d:force_original_aspect_ratio=decrease,"
                    + "pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1[v%d];", i, trim, width, height, width, height, i));
            graph.append(t.hasAudio && !t.ignoreAudio
                    ? String.format(Locale.ROOT, "[%d:a]atrim=%s,asetpts=PTS-STARTPTS,volume=%f[a%d];", i, trim, t.volume, i)
                    : String.format(Locale.ROOT, "anullsrc=r=44100:cl=stereo,atrim=duration=%s[a%d];", FfmpegTool.seconds(t.length()), i));
            concat.append("[v").append(i).append("][a").append(i).append(']');
        }
        graph.append(concat).append("concat=n=").append(clips.size()).append(":v=1:a=1[v][a]");
        cmd.addAll(Arrays.asList("-filter_complex", graph.toString(), "-map", "[v]", "-map", "[a]",
                "-c:v", "libx264", "-preset", speed.name().toLowerCase(Locale.ROOT), "-crf", String.valueOf(quality),
                "-pix_fmt", "yuv420p", "-c:a", "aac"));
        if (latency == FFPlayer.ExportLatency.ZEROLATENCY) cmd.addAll(Arrays.asList("-tune", "zerolatency"));
        if (frameRate > 0) cmd.addAll(Arrays.asList("-r", String.valueOf(frameRate)));
        if (bitRate > 0) cmd.addAll(Arrays.asList("-b:v", String.valueOf(bitRate)));
        cmd.add(path);
        Process process;
        try {
            process = FfmpegTool.start(cmd.toArray(new String[0]));
        } catch (IOException e) {
            return -5;
        }
        p.export = process;
        p.exportCancelled = false;
        long total = p.total();
        new Thread(() -> {
            int exit = FfmpegTool.waitFor(process, ms -> FfmpegTool.post(() -> listener.onProgress(Math.min(1f, (float) ms / total))));
            int code;
            synchronized (ShadowFFPlayer.this) {
                p.export = null;
                code = p.exportCancelled ? 1 : exit == 0 ? 0 : -Math.abs(exit);
            }
            FfmpegTool.post(() -> listener.onFinish(code));
        }).start();
        return 0;
    }

    /**
     * The listener then gets onFinish(1).
     */
    @Implementation
    protected synchronized void cancelExport(long playerId) {
        Player p = players.get(playerId);
        if (p == null || p.export == null) return;
        p.exportCancelled = true;
        p.export.destroy();
    }
}
