// Stands in for the native library libplayer: the playback clock of its players (state, position, speed, progress).
package com.jalnerel.onecut.shadows.nativelib;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Position moves with SystemClock while playing (under Robolectric: the main looper's clock).
 * Progress is reported every TICK_MS on the main thread; reaching total() stops and calls onEnd().
 * Callers hold lock around every call.
 */
abstract class PlayClock {
    static final int IDLE = 0, PLAYING = 1, PAUSED = 2;
    private static final long TICK_MS = 100;

    private final Object lock;
    int state = IDLE;
    private long position;
    private long since;
    private float speed = 1f;
    private Runnable tick;

    PlayClock(Object lock) {
        this.lock = lock;
    }

    abstract long total();

    abstract void onProgress(long position, long total);

    abstract void onEnd();

    long position() {
        long p = position + (state == PLAYING ? (long) ((SystemClock.uptimeMillis() - since) * speed) : 0);
        return Math.max(0, Math.min(p, total()));
    }

    void seek(long ms) {
        position = Math.max(0, Math.min(ms, total()));
        since = SystemClock.uptimeMillis();
    }

    void setSpeed(float speed) {
        seek(position());
        this.speed = speed;
    }

    void pause() {
        seek(position());
        state = PAUSED;
    }

    void stop() {
        state = IDLE;
        seek(0);
    }

    void start() {
        seek(position());
        state = PLAYING;
        Handler handler = new Handler(Looper.getMainLooper());
        tick = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (tick != this || state != PLAYING) return;
                    long t = total(), p = position();
                    if (p >= t) {
                        stop();
                        onEnd();
                    } else {
                        onProgress(p, t);
                        handler.postDelayed(this, TICK_MS);
                    }
                }
            }
        };
        handler.postDelayed(tick, TICK_MS);
    }
}
