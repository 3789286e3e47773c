// Stands in for the native library libplayer: FFAudioPlayer, a player that keeps state and time but makes no sound.
package com.jalnerel.onecut.shadows.nativelib;

import com.jalnerel.onecut.nativelib.FFAudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Sources are probed with ffprobe (local files and http(s) URLs). Errors: -1 no such player,
 * -2 no source, -3 not a readable audio source. isPlaying/isIdle answer 0 for yes.
 */
@Implements(FFAudioPlayer.class)
public class ShadowFFAudioPlayer {
    private final Map<Long, Player> players = new HashMap<>();
    private long lastId;

    private final class Player extends PlayClock {
        final FFAudioPlayer.PlayerCallback callback;
        String url;
        long duration;
        float volume = 1f;

        Player(FFAudioPlayer.PlayerCallback callback) {
            super(ShadowFFAudioPlayer.this);
            this.callback = callback;
        }

        @Override
        long total() {
            return duration;
        }

        @Override
        void onProgress(long position, long total) {
            callback.onProgress(position, total);
        }

        @Override
        void onEnd() {
            callback.onStop();
        }

        void stopPlaying() {
            if (state != IDLE) {
                stop();
                FfmpegTool.post(callback::onStop);
            }
        }
    }

    @Implementation
    protected synchronized long createPlayer(FFAudioPlayer.PlayerCallback callback) {
        players.put(++lastId, new Player(callback));
        return lastId;
    }

    /**
     * Blocks while probing. A new source stops the current one.
     *
     * @return 1 loaded, 0 cleared (null url), <0 error
     */
    @Implementation
    protected int load(long handle, String url) {
        Player p;
        synchronized (this) {
            p = players.get(handle);
        }
        if (p == null) return -1;
        if (url != null) FfmpegTool.post(p.callback::onLoading);
        long duration = url == null ? 0 : FfmpegTool.durationMs(FfmpegTool.info(url), "audio");
        if (url != null && duration <= 0) return -3;
        synchronized (this) {
            p.stopPlaying();
            p.url = url;
            p.duration = duration;
        }
        if (url == null) return 0;
        FfmpegTool.post(p.callback::onLoaded);
        return 1;
    }

    /**
     * Starts (onStart) or resumes (onResume).
     */
    @Implementation
    protected synchronized int play(long handle) {
        Player p = players.get(handle);
        if (p == null) return -1;
        if (p.url == null) return -2;
        if (p.state != PlayClock.PLAYING) {
            FfmpegTool.post(p.state == PlayClock.PAUSED ? p.callback::onResume : p.callback::onStart);
            p.start();
        }
        return 0;
    }

    @Implementation
    protected synchronized void pause(long handle) {
        Player p = players.get(handle);
        if (p != null && p.state == PlayClock.PLAYING) {
            p.pause();
            FfmpegTool.post(p.callback::onPause);
        }
    }

    /**
     * onStop only when it was playing or paused.
     */
    @Implementation
    protected synchronized void stop(long handle) {
        Player p = players.get(handle);
        if (p != null) p.stopPlaying();
    }

    @Implementation
    protected synchronized int isPlaying(long handle) {
        Player p = players.get(handle);
        return p == null ? -1 : p.state == PlayClock.PLAYING ? 0 : 1;
    }

    @Implementation
    protected synchronized int isIdle(long handle) {
        Player p = players.get(handle);
        return p == null ? -1 : p.state == PlayClock.IDLE ? 0 : 1;
    }

    @Implementation
    protected synchronized long getDuration(long handle) {
        Player p = players.get(handle);
        return p == null ? -1 : p.duration;
    }

    @Implementation
    protected synchronized void setVolume(long handle, float volume) {
        Player p = players.get(handle);
        if (p != null) p.volume = volume;
    }

    @Implementation
    protected synchronized void seekTo(long handle, long timestamp) {
        Player p = players.get(handle);
        if (p != null) p.seek(timestamp);
    }

    @Implementation
    protected synchronized void destroyPlayer(long handle) {
        Player p = players.remove(handle);
        if (p != null) p.stop();
    }
}
