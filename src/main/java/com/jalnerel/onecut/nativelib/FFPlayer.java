package com.jalnerel.onecut.nativelib;

import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.view.Surface;

/**
 * 多轨道播放器（剪辑引擎），每个方法的第一个参数为播放器实例id
 */
@Keep
public class FFPlayer {
    /**
     * Called by the engine on the main thread.
     */
    public interface PlayListener {
        void onStart();

        void onStop(int errCode);

        void onProgress(long playedTime, long totalTime);
    }

    /**
     * Called by the engine on the main thread. onFinish is called once: 0 done, 1 cancelled,
     * anything else failed.
     */
    public interface ExportListener {
        void onProgress(float progress);

        void onFinish(int code);
    }

    public enum SeekFlag {
        FLAG_NORMAL,
        FLAG_EXACT
    }

    /**
     * Encoder speed presets.
     */
    public enum ExportSpeed {
        MEDIUM,
        FASTER
    }

    /**
     * Encoder tuning.
     */
    public enum ExportLatency {
        NONE,
        ZEROLATENCY
    }

    FFPlayer() {

    }

    /**
     * @return 播放器实例id(>0), 否则为错误码
     */
    public native long createPlayer(Surface surface, boolean forceSWDecode, boolean useOpenGL, PlayListener listener);

    /**
     * @return 1 播放器存在
     */
    public native int playerExist(long playerId);

    public native void setNewSurfaceView(long playerId, Surface surface);

    public native void destroyPlayer(long playerId);

    /*******************************************视频轨道********************************************/

    /**
     * 替换全部轨道
     *
     * @param url     null时清空当前流
     * @param timeEnd -1 到文件结尾
     * @return 主轨道id(>0), 0 已清空, <0 错误码
     */
    public native int setMainTrack(long playerId, String url, boolean ignoreAudio, long timeStart, long timeEnd);

    /**
     * @param overlayDuration 转场时长(ms)
     * @param overlayIndex    转场类型
     * @param position        插入位置, -1 添加到末尾
     * @return 轨道id(>0), 否则为错误码
     */
    public native int addVideoTrack(long playerId, String url, boolean ignoreAudio, long timeStart, long timeEnd,
                                    int overlayDuration, int overlayIndex, int position);

    /**
     * @return >0 有视频轨道, 0 没有, <0 错误码
     */
    public native int hasVideoTrack(long playerId);

    public native void removeVideoTrack(long playerId, int trackId, int removeFile);

    public native void modifyVideoTrackAttribute(long playerId, int trackId, long timeStart, long timeEnd,
                                                 int overlayDuration, int overlayIndex);

    /**
     * 原轨道保留[timeStart, time), 新轨道为[time, timeEnd)
     *
     * @return 新轨道id(>0), 否则为错误码
     */
    public native int splitVideoTrack(long playerId, int trackId, long time);

    /**
     * @return 0 成功
     */
    public native int modifyVideoPosition(long playerId, int trackId, int newIndex, int extra);

    public native void setVideoFilter(long playerId, int trackId, String videoFilterDesc);

    public native void setVideoRotate(long playerId, int trackId, int angle);

    /*******************************************音频轨道********************************************/

    /**
     * @param timeOffset 在时间线上的位置
     * @return 轨道id(>0), 否则为错误码
     */
    public native int addAudioTrack(long playerId, String url, long timeOffset, long timeStart, long timeEnd, float volume);

    public native void removeAudioTrack(long playerId, int trackId);

    public native void modifyAudioTrackAttribute(long playerId, int trackId, long timeOffset, long timeStart, long timeEnd);

    public native void setMainAudioTrackVolume(long playerId, float volume);

    /**
     * 视频轨道和音频轨道均可
     */
    public native void setAudioTrackVolume(long playerId, int trackId, float volume);

    public native void setAudioFilter(long playerId, int trackId, String audioFilterDesc);

    public native void setAudioTrackFadeInDuration(long playerId, int trackId, long duration);

    public native void setAudioTrackFadeOutDuration(long playerId, int trackId, long duration);

    /***********************************************图片********************************************/

    /**
     * @return 轨道id(>0), 否则为错误码
     */
    public native int addImageTrack(long playerId, String url, long timeStart, long timeEnd,
                                    float x, float y, int width, int height, float rotateAngle);

    /**
     * @return 轨道id(>0), 否则为错误码
     */
    public native int addImageTrack2(long playerId, Bitmap bitmap, long timeStart, long timeEnd,
                                     float x, float y, int width, int height, float rotateAngle, Boolean useRawVideo);

    public native void removeImageTrack(long playerId, int trackId);

    public native int hasImageTrack(long playerId);

    public native void modifyImageTrackAttribute(long playerId, int trackId, long timeStart, long timeEnd,
                                                 float x, float y, int width, int height, float rotateAngle);

    public native void moveImageTrackToTop(long playerId, int trackId);

    public native void setImageFilter(long playerId, int trackId, String pictureFilter);

    public native void setImageTrackEnable(long playerId, int trackId, boolean enable);

    /**
     * @param width  0 原始大小
     * @param height 0 原始大小
     */
    public native Bitmap getCurrentImageFrame(long playerId, int trackId, int width, int height);

    /*********************************************文本图层******************************************/

    public native void removeTextTrack(long playerId, int trackId);

    public native int hasTextTrack(long playerId);

    public native void modifyTextTrackAttribute(long playerId, int trackId, String textContent, String url,
                                                String textHexColor, float textSize, float textX, float textY,
                                                float textRotateAngle, float textTransparency,
                                                long timeStart, long timeEnd);

    public native void moveTextTrackToTop(long playerId, int trackId);

    public native void setTextTrackEnable(long playerId, int trackId, boolean enable);

    /*********************************************播放相关******************************************/

    /**
     * @return >=0 成功, 2 从暂停恢复, <0 错误码
     */
    public native int play(long playerId);

    /**
     * @return 0 已暂停
     */
    public native int pause(long playerId);

    public native void stop(long playerId);

    /**
     * @return 0 正在播放
     */
    public native int isPlaying(long playerId);

    /**
     * @return 0 空闲
     */
    public native int isIdle(long playerId);

    public native long seekTo(long playerId, long timestamp, SeekFlag flag);

    public native void setVolume(long playerId, float volume);

    public native float getVolume(long playerId);

    /**
     * @return [总时长, 片段1时长, ..., 片段N时长] (ms)
     */
    public native long[] getDurations(long playerId);

    public native long getCurrentTime(long playerId);

    public native void setSpeed(long playerId, float speed);

    public native void fullScreen(long playerId, boolean enable);

    public native boolean isFullScreen(long playerId);

    /*****************************************视频编码、合成、导出*************************************/

    /**
     * 将时间线导出为MP4, 立即返回
     *
     * @param frameRate 0 与源相同
     * @param bitRate   0 自动
     * @param quality   质量(CRF)
     * @return <0 无法开始导出
     */
    public native int export(long playerId, String path, int width, int height, int frameRate, int bitRate,
                             int quality, ExportSpeed speed, ExportLatency latency, ExportListener listener);

    public native void cancelExport(long playerId);
}
