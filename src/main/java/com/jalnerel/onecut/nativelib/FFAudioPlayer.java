package com.jalnerel.onecut.nativelib;

import android.support.annotation.Keep;

/**
 * 音频播放器，每个方法的第一个参数为播放器句柄
 */
@Keep
public class FFAudioPlayer {
    /**
     * Called by the engine on the main thread. onStop also comes at the natural end of the source.
     */
    public interface PlayerCallback {
        void onStart();

        void onStop();

        void onProgress(long currentTime, long totalTime);

        default void onPause() {
        }

        default void onResume() {
        }

        default void onLoading() {
        }

        default void onLoaded() {
        }
    }

    FFAudioPlayer() {

    }

    /**
     * @return 播放器句柄(>0)
     */
    public native long createPlayer(PlayerCallback callback);

    /**
     * 设置播放源(本地文件或http(s)地址)，阻塞调用
     *
     * @param url null时清空播放源
     * @return >0 成功
     */
    public native int load(long handle, String url);

    /**
     * @return <0 错误码: -1 播放器已销毁, -2 没有播放源
     */
    public native int play(long handle);

    public native void pause(long handle);

    public native void stop(long handle);

    /**
     * @return 0 正在播放
     */
    public native int isPlaying(long handle);

    /**
     * @return 0 空闲
     */
    public native int isIdle(long handle);

    public native long getDuration(long handle);

    public native void setVolume(long handle, float volume);

    public native void seekTo(long handle, long timestamp);

    public native void destroyPlayer(long handle);
}
