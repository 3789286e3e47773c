/*
 * Wraps one FFPlayer instance, addressed by mPlayerId, and keeps Java-side copies of the video,
 * audio, picture and text tracks added through it. The surface callback drives the lifecycle:
 * surfaceChanged stores the holder and size, then calls createOrUpdatePlayer. That method either
 * moves a live player onto the new surface, or creates a player and re-adds the cached video,
 * audio and picture tracks in list order, refreshing their ids. Callers name tracks by uuid, and
 * retPathMap turns each uuid into the id the player last returned. Edit methods send each change
 * to the player first, then mirror it into the cached track object so a rebuilt player gets it
 * back.
 */
package com.jalnerel.onecut.nativelib.media;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.google.gson.annotations.Expose;
import com.jalnerel.onecut.nativelib.FFPlayer;
import com.jalnerel.onecut.nativelib.FFmpeg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The constructor is package-private, so only code in this package can create a controller. No
 * method here synchronizes, so the caches and mPlayerId rely on callers using one thread.
 */
@SuppressWarnings("unused")
public final class MediaController {
    /**
     * Shared handle for every player call; each call passes mPlayerId to pick the instance,
     * including 0 when no player exists.
     */
    private final FFPlayer mFFPlayer;
    /**
     * May be null. Every callback site checks for null, so events that arrive before
     * setPlayerCallback are dropped.
     */
    private PlayerCallback mPlayerCallback;
    /**
     * Read on each createOrUpdatePlayer. If its answer differs from forceUseSWDecode, the current
     * player is destroyed and rebuilt.
     */
    private DecodeModeFactory mDecodeModeFactory;

    /**
     * Written only by surfaceChanged. While it stays null, createOrUpdatePlayer returns at once
     * and no player is created.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * width and height hold the last surfaceChanged size; onViewShowCompleted needs both above
     * zero before it retries creation.
     */
    private int width;
    private int height;
    // 播放器实例id
    private long mPlayerId = 0;
    // 是否使用OpenGL显示画面
    private boolean useOpenGL = false;
    // 是否强制使用软件解码
    private boolean forceUseSWDecode = false;

    // 维护一个VideoTrack列表，用于在重新创建播放器实例时重新初始化视频轨道
    // 当设定首条轨道、添加和删除其他轨道时，重新创建播放器实例后自动重新添加视频轨道
    private final List<VideoTrack> videoTracks = new ArrayList<>();
    // 维护一个AudioTrack列表，用于在重新创建播放器实例时重新初始化音频轨道
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    // 维护一个PictureTrack列表，用于在重新创建播放器实例时重新初始化图片轨道
    private final List<PictureTrack> pictureTracks = new ArrayList<>();
    // 维护一个TextTrack列表
    private final List<TextTrack> textTracks = new ArrayList<>();

    // 维护一个uuid与轨道id的map
    private final HashMap<String, Integer> retPathMap = new HashMap<>();

    /**
     * Holds no player yet; mPlayerId stays 0 until a surface arrives through the callback.
     */
    MediaController() {
        mFFPlayer = FFmpeg.getPlayer2();
    }

    // 视图显示完成后，若播放器尚未创建则重新创建
    final void onViewShowCompleted() {
        // Retry hook for a view that has shown while no player exists, for example after creation
        // failed or after destroy().
        FFmpeg.logMessage("onViewShowCompleted, mPlayerId=" + mPlayerId
                + ",width=" + width + ",height=" + height);
        // Each condition is needed: an existing id means nothing to do, and a null holder or a
        // zero size means no usable surface yet.
        if (mPlayerId <= 0 && mSurfaceHolder != null && width > 0 && height > 0) {
            FFmpeg.logMessage("onViewShowCompleted, recreate player");
            createOrUpdatePlayer();
            // onWindowChanged is reported only if the retry produced a player, matching
            // surfaceChanged.
            if (mPlayerId > 0 && mPlayerCallback != null) {
                mPlayerCallback.onWindowChanged(width, height);
            }
        }
    }

    // 获取播放状态接口
    private final FFPlayer.PlayListener mOnPlayListener = new FFPlayer.PlayListener() {
        // Forwards player events to PlayerCallback unchanged; onStop's errCode reaches onPlayEnd
        // as is.
        @Override
        public void onStart() {
            if (mPlayerCallback != null) mPlayerCallback.onPlayStart();
        }

        @Override
        public void onStop(int errCode) {
            if (mPlayerCallback != null) mPlayerCallback.onPlayEnd(errCode);
        }

        @Override
        public void onProgress(long playedTime, long totalTime) {
            if (mPlayerCallback != null) mPlayerCallback.onProgress(playedTime, totalTime);
        }
    };

    // SurfaceHolder回调
    private final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            FFmpeg.logMessage("surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only pauses. The player is kept, so a later surfaceChanged can reattach it through
            // setNewSurfaceView when playerExist reports 1, without replaying tracks.
            FFmpeg.logMessage("surfaceDestroyed");
            suspendPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            FFmpeg.logMessage("surfaceChanged");
            // The holder and size must be stored before createOrUpdatePlayer, which reads the
            // holder's surface.
            mSurfaceHolder = holder;
            width = w;
            height = h;
            createOrUpdatePlayer();
            if (mPlayerId > 0 && mPlayerCallback != null) {
                mPlayerCallback.onWindowChanged(w, h);
            }
        }
    };

    /**
     * The returned callback must be registered on the view's SurfaceHolder. Without it
     * mSurfaceHolder stays null and no player is ever created.
     */
    final SurfaceHolder.Callback getSurfaceHolderCallback() {
        return mSurfaceHolderCallback;
    }

    public final void setPlayerCallback(PlayerCallback playerCallback) {
        mPlayerCallback = playerCallback;
    }

    public final void setDecodeModeFactory(DecodeModeFactory factory) {
        mDecodeModeFactory = factory;
    }

    /**
     * Returns 0 for an empty or unknown uuid. A null uuid throws NullPointerException at isEmpty.
     * Only the remove methods for video and audio test for 0; the other callers pass 0 straight to
     * the player.
     */
    private int getTrackId(String uuid) {
        int trackId = 0;

        if (!uuid.isEmpty()) {
            final Integer id = retPathMap.get(uuid);
            if (id != null) trackId = id;
        }

        return trackId;
    }

    /**
     * Linear scan over retPathMap that returns the first key whose id matches, or "" when none
     * does. Stale entries are never removed here, so after ids change the result follows HashMap
     * iteration order.
     */
    public final String getUuid(int trackId) {
        String path = "";

        for (String key : retPathMap.keySet()) {
            FFmpeg.logMessage("uuid key: " + key);
            FFmpeg.logMessage("uuid value: " + retPathMap.get(key));

            // The stored Integer is unboxed for the int comparison. Values are never null because
            // every put stores a primitive id.
            if (retPathMap.get(key) == trackId) {
                path = key;
                break;
            }

        }

        return path;
    }

    /*******************************************视频轨道********************************************/

    public final int setMainTrack(VideoTrack videoTrack) {
        // A blank or whitespace-only url becomes null, the same value removeAllVideoTrack passes
        // to clear the player.
        if (videoTrack.getUrl() != null && videoTrack.getUrl().trim().isEmpty()) {
            videoTrack.setUrl(null);
        }

        final int errCode = mFFPlayer.setMainTrack(mPlayerId, videoTrack.getUrl(),
                videoTrack.isIgnoreAudioTrack(), videoTrack.getTimeStart(), videoTrack.getTimeEnd());
        // A positive result is the new main track id; 0 is the cleared-stream case; a negative
        // result is a failure and leaves every cache untouched.
        if (errCode > 0) {
            audioTracks.clear();
            videoTracks.clear();
            pictureTracks.clear();
            textTracks.clear();
            videoTracks.clear();
            // All caches were just emptied, so the new main track is the only cached entry.
            onVideoAdded(videoTrack, errCode);
        } else if (errCode == 0) {
            // 用于清空当前流
            audioTracks.clear();
            videoTracks.clear();
            pictureTracks.clear();
            textTracks.clear();
        } else {
            FFmpeg.logMessage("main track set failure(errCode=" + errCode + ")");
        }

        return errCode;
    }

    /**
     * If the player reports no video yet, this delegates to setMainTrack. That path ignores
     * position and empties the audio, picture and text caches.
     */
    public final int addVideoTrack(VideoTrack videoTrack, int position) {
        if (hasVideoTrack()) {
            // An empty url returns -1 without calling the player.
            if (TextUtils.isEmpty(videoTrack.getUrl())) {
                // 视频路径为空, 返回
                return -1;
            }

            final int videoTrackId = mFFPlayer.addVideoTrack(mPlayerId, videoTrack.getUrl(),
                    videoTrack.isIgnoreAudioTrack(), videoTrack.getTimeStart(),
                    videoTrack.getTimeEnd(), videoTrack.getOverlayDuration(),
                    videoTrack.getOverlayIndex(), position);
            if (videoTrackId > 0) {
                onVideoAdded(videoTrack, videoTrackId);
                // The cached list keeps the player's order, which replay after recreation follows.
                if (position >= 0 && position < videoTracks.size() - 1) {
                    // Keeps cache order equal to the requested order. With cache [A,B,C] and
                    // position 1, onVideoAdded first appends D to give [A,B,C,D]. Since 1 < 3, D
                    // is removed from index 3 and inserted at 1, giving [A,D,B,C]. A negative
                    // position, or one at or beyond the last index, leaves D at the end.
                    videoTracks.add(position, videoTracks.remove(videoTracks.size() - 1));
                }
            }
            return videoTrackId;
        } else {
            return setMainTrack(videoTrack);
        }
    }

    /**
     * Shared by setMainTrack and addVideoTrack. It stores the id on the track object, caches it,
     * maps its uuid, and then re-sends only the settings that differ from their defaults.
     */
    private void onVideoAdded(VideoTrack videoTrack, int videoTrackId) {
        videoTrack.setTrackId(videoTrackId);
        videoTracks.add(videoTrack);

        // 缓存uuid
        retPathMap.put(videoTrack.getUuid(), videoTrackId);

        // Volume 1 is the Track default, so it is skipped. Rotation and fades are not sent here;
        // the replay in createOrUpdatePlayer sends them.
        if (videoTrack.getVolumePercent() != 1) {
            mFFPlayer.setAudioTrackVolume(mPlayerId, videoTrackId, videoTrack.getVolumePercent());
        }
        if (!videoTrack.getVideoFilterDesc().isEmpty()) {
            mFFPlayer.setVideoFilter(mPlayerId, videoTrackId, videoTrack.getVideoFilterDesc());
        }
        if (!videoTrack.getAudioFilterDesc().isEmpty()) {
            mFFPlayer.setAudioFilter(mPlayerId, videoTrackId, videoTrack.getAudioFilterDesc());
        }
    }

    public final void removeVideoTrack(String uuid, boolean removeFile) {
        // Unknown uuids resolve to 0, and nothing happens for them on the player or in the cache.
        int trackId = getTrackId(uuid);
        FFmpeg.logMessage("onRemoveVideoTrack, trackId: " + trackId);
        if (trackId > 0) {
            // 1. 从播放器删除轨道
            mFFPlayer.removeVideoTrack(mPlayerId, trackId, removeFile ? 1 : 0);
            // 2. 从轨道list中删除
            for (Iterator<VideoTrack> it = videoTracks.iterator(); it.hasNext(); ) {
                final VideoTrack track = it.next();
                if (uuid.equals(track.getUuid())) {
                    it.remove();
                    break;
                }
            }
        }
    }

    public final void removeAllVideoTrack() {
        // A null main track takes the errCode-0 path on the player. The four caches are cleared
        // whatever the call returns.
        mFFPlayer.setMainTrack(mPlayerId, null, false, 0, 0);
        videoTracks.clear();
        audioTracks.clear();
        pictureTracks.clear();
        textTracks.clear();
    }

    public final List<VideoTrack> getVideoTrackList() {
        return videoTracks;
    }

    public final boolean hasVideoTrack() {
        // The player returns a count-like int; any positive value counts as having video.
        return mFFPlayer.hasVideoTrack(mPlayerId) > 0;
    }

    public final void modifyVideoTrackAttribute(String uuid, long timeStart, long timeEnd, int overlayDuration, int overlayIndex) {
        int videoTrackId = getTrackId(uuid);

        // The player is called even when the uuid is unknown, with id 0. The cache is updated only
        // if a track with this uuid is cached.
        mFFPlayer.modifyVideoTrackAttribute(mPlayerId, videoTrackId, timeStart, timeEnd, overlayDuration, overlayIndex);

        for (VideoTrack videoTrack : videoTracks) {
            if (uuid.equals(videoTrack.getUuid())) {
                videoTrack.setTimeStart(timeStart);
                videoTrack.setTimeEnd(timeEnd);
                // overlayDuration and overlayIndex have no setters used here; private fields of
                // the nested class are reachable from the outer class.
                videoTrack.overlayDuration = overlayDuration;
                videoTrack.overlayIndex = overlayIndex;
                break;
            }
        }
    }

    // 视频分割，并存入视频轨道列表
    public final int splitVideoTrack(ArrayList<VideoTrack> videoTracks) {
        // Expects exactly two entries: [0] is the original segment with its new times, and [1] is
        // the second half, whose timeStart is the split point. Any other size returns -1 without
        // touching the player.
        if (videoTracks.size() == 2) {
            // The split time comes from the second half's timeStart. A non-positive result is
            // returned as is and leaves the caches unchanged.
            int videoTrackId = splitVideoTrack(getTrackId(videoTracks.get(0).getUuid()), videoTracks.get(1).getTimeStart());
            if (videoTrackId <= 0) {
                return videoTrackId;
            }

            // 原(被分割)轨timeStart, timeEnd可能已经被修改
            // 找到原片段，修改后，添加入videoList
            for (int i=0;i<this.videoTracks.size();i++) {
                if (videoTracks.get(0).getUuid().equals(this.videoTracks.get(i).getUuid())) {
                    this.videoTracks.get(i).setTimeStart(videoTracks.get(0).getTimeStart());
                    this.videoTracks.get(i).setTimeEnd(videoTracks.get(0).getTimeEnd());

                    this.videoTracks.add(i + 1, videoTracks.get(1));
                    break;
                }
            }

            // Maps the new half's uuid to the id from the split, so later uuid-based edits reach
            // it.
            retPathMap.put(videoTracks.get(1).getUuid(), videoTrackId);

            return videoTrackId;
        }

        return -1;
    }

    /**
     * Raw split by player id; no cache or map is updated.
     */
    public final int splitVideoTrack(int videoTrackId, long time) { return mFFPlayer.splitVideoTrack(mPlayerId, videoTrackId, time);}

    /**
     * Raw reorder by player id; the cache order is not changed.
     */
    public final int modifyVideoPosition(int videoTrackId, int oldIndex, int newIndex) {
        return mFFPlayer.modifyVideoPosition(mPlayerId, videoTrackId, oldIndex, newIndex);
    }

    /**
     * The player receives newIndex and the caller's videoTrackId, while oldIndex is used only for
     * the cache.
     */
    public final int modifyVideoPosition(String uuid, int oldIndex, int newIndex, int videoTrackId) {
        int localVideoTrackId = getTrackId(uuid);

        // (oldIndex, newIndex) -> (newIndex, extra)
        int ret = mFFPlayer.modifyVideoPosition(mPlayerId, localVideoTrackId, newIndex, videoTrackId);
        // Only a 0 result moves the cached entry. Example: [A,B,C] with oldIndex 0 and newIndex 2
        // becomes [B,C] and then [B,C,A]. newIndex must be at most size - 1, because the list is
        // one shorter after removal.
        if (ret == 0 && oldIndex >= 0 && oldIndex < videoTracks.size()) {
            VideoTrack oldVideoTrack = videoTracks.get(oldIndex);
            videoTracks.remove(oldIndex);
            videoTracks.add(newIndex, oldVideoTrack);
        }

        return ret;
    }

    public final void setVideoFilter(String uuid, String videoFilterDesc) {
        // Sends the filter to the player, then caches it on the matching track so a rebuilt player
        // gets it back.
        FFmpeg.logMessage("kp--main, uuid:" + uuid + "------filterCmd:" + videoFilterDesc);
        int trackId = getTrackId(uuid);
        mFFPlayer.setVideoFilter(mPlayerId, trackId, videoFilterDesc);

        for (VideoTrack videoTrack : videoTracks) {
            if (uuid.equals(videoTrack.getUuid())) {
                videoTrack.videoFilterDesc = videoFilterDesc;
                break;
            }
        }
    }

    /**
     * Sends the filter to the player only. After a rebuild, the track reverts to the last value
     * set through setVideoFilter.
     */
    public final void onVideoFilterPreview(String uuid, String videoFilterDesc) {
        mFFPlayer.setVideoFilter(mPlayerId, getTrackId(uuid), videoFilterDesc);
    }

    public final void setVideoRotate(String uuid, int angle) {
        // The cached angle is re-sent on replay whenever it is non-zero.
        mFFPlayer.setVideoRotate(mPlayerId, getTrackId(uuid), angle);
        for (VideoTrack videoTrack : videoTracks) {
            if (uuid.equals(videoTrack.getUuid())) {
                videoTrack.setVideoRotate(angle);
                break;
            }
        }
    }

    /*******************************************音频轨道********************************************/

    public final int addAudioTrack(AudioTrack audioTrack) {
        // An empty url returns -1 before any player call.
        if (TextUtils.isEmpty(audioTrack.getUrl())) {
            // 音频路径为空, 返回
            return -1;
        }

        // Audio is added only while the player reports a video track; otherwise the method returns
        // -1 and nothing is cached.
        if (mFFPlayer.hasVideoTrack(mPlayerId) != 0) {
            final int audioTrackId = mFFPlayer.addAudioTrack(mPlayerId, audioTrack.getUrl(),
                    audioTrack.getTimeOffset(), audioTrack.getTimeStart(), audioTrack.getTimeEnd(),
                    audioTrack.getVolumePercent());
            if (audioTrackId > 0) {
                audioTrack.setTrackId(audioTrackId);
                audioTracks.add(audioTrack);

                // 缓存uuid
                retPathMap.put(audioTrack.getUuid(), audioTrackId);

                // The volume was already passed to addAudioTrack. It is sent again when it differs
                // from 1, the same pattern the replay uses.
                if (audioTrack.getVolumePercent() != 1) {
                    mFFPlayer.setAudioTrackVolume(mPlayerId, audioTrackId, audioTrack.getVolumePercent());
                }
                if (!audioTrack.getAudioFilterDesc().isEmpty()) {
                    mFFPlayer.setAudioFilter(mPlayerId, audioTrackId, audioTrack.getAudioFilterDesc());
                }
            }
            return audioTrackId;
        }
        return -1;
    }

    public final void removeAudioTrack(String uuid) {
        // Unknown uuids give 0 and are ignored. The cache entry is matched by trackId rather than
        // uuid.
        int audioTrackId = getTrackId(uuid);
        if (audioTrackId > 0) {
            // 1. 从播放器删除轨道
            mFFPlayer.removeAudioTrack(mPlayerId, audioTrackId);
            // 2. 从轨道list中删除
            for (Iterator<AudioTrack> it = audioTracks.iterator(); it.hasNext(); ) {
                final AudioTrack track = it.next();
                if (track.getTrackId() == audioTrackId) {
                    it.remove();
                    break;
                }
            }
        }
    }

    public final void removeAllAudioTrack() {
        // Sends a removal for each cached id, then clears the cache; the uuid entries in
        // retPathMap are kept.
        for (AudioTrack audioTrack : audioTracks) {
            mFFPlayer.removeAudioTrack(mPlayerId, audioTrack.getTrackId());
        }
        audioTracks.clear();
    }

    public final List<AudioTrack> getAudioTrackList() {
        return audioTracks;
    }

    public final void modifyAudioTrackAttribute(String uuid, long timeOffset, long timeStart, long timeEnd) {
        int audioTrackId = getTrackId(uuid);

        // Called even for id 0. timeOffset has no setter call here, so the field is written
        // directly.
        mFFPlayer.modifyAudioTrackAttribute(mPlayerId, audioTrackId, timeOffset, timeStart, timeEnd);

        for (AudioTrack audioTrack : audioTracks) {
            if (uuid.equals(audioTrack.getUuid())) {
                audioTrack.timeOffset = timeOffset;
                audioTrack.setTimeStart(timeStart);
                audioTrack.setTimeEnd(timeEnd);
                break;
            }
        }
    }

    public final void setMainAudioTrackVolume(float volume) {
        // The volume is also stored on the first cached video track. Replay re-adds that track as
        // the main track and re-sends its volume when it is not 1. With an empty cache, only the
        // player changes.
        mFFPlayer.setMainAudioTrackVolume(mPlayerId, volume);

        if (!videoTracks.isEmpty()) {
            videoTracks.get(0).setVolumePercent(volume);
        }
    }

    public final void setAudioTrackVolume(String uuid, float volume, int trackType) {
        int audioTrackId = getTrackId(uuid);

        mFFPlayer.setAudioTrackVolume(mPlayerId, audioTrackId, volume);
        // trackType 0 updates the video cache and 1 updates the audio cache. Any other value
        // changes only the player, so a rebuild loses it.
        if (trackType == 0) {
            for (VideoTrack videoTrack : videoTracks) {
                if (uuid.equals(videoTrack.getUuid())) {
                    videoTrack.setVolumePercent(volume);
                    break;
                }
            }
        } else if (trackType == 1) {
            for (AudioTrack audioTrack : audioTracks) {
                if (uuid.equals(audioTrack.getUuid())) {
                    audioTrack.setVolumePercent(volume);
                    break;
                }
            }
        }
    }

    public final void setAudioFilter(String uuid, String audioFilterDesc, int trackType) {
        int audioTrackId = getTrackId(uuid);

        mFFPlayer.setAudioFilter(mPlayerId, audioTrackId, audioFilterDesc);
        // Same trackType rule as setAudioTrackVolume: 0 for video, 1 for audio, and other values
        // are not cached.
        if (trackType == 0) {
            for (VideoTrack videoTrack : videoTracks) {
                if (uuid.equals(videoTrack.getUuid())) {
                    videoTrack.audioFilterDesc = audioFilterDesc;
                    break;
                }
            }
        } else if (trackType == 1) {
            for (AudioTrack audioTrack : audioTracks) {
                if (uuid.equals(audioTrack.getUuid())) {
                    audioTrack.audioFilterDesc = audioFilterDesc;
                    break;
                }
            }
        }
    }

    /**
     * Preview only; nothing is cached, so a rebuilt player uses the last filter set through
     * setAudioFilter.
     */
    public final void onAudioFilterPreview(String uuid, String audioFilterDesc) { mFFPlayer.setAudioFilter(mPlayerId, getTrackId(uuid), audioFilterDesc); }

    // trackType 0: 主音轨, 1: 从音轨
    public final void setAudioTrackFadeInDuration(String uuid, long fadeInDuration, int trackType) {
        // Non-zero fade values cached here are re-sent during replay for both video and audio
        // tracks.
        int audioTrackId = getTrackId(uuid);

        mFFPlayer.setAudioTrackFadeInDuration(mPlayerId, audioTrackId, fadeInDuration);
        if (trackType == 0) {
            for (VideoTrack videoTrack : videoTracks) {
                if (uuid.equals(videoTrack.getUuid())) {
                    videoTrack.setFadeInDuration(fadeInDuration);
                    break;
                }
            }
        } else if (trackType == 1) {
            for (AudioTrack audioTrack : audioTracks) {
                if (uuid.equals(audioTrack.getUuid())) {
                    audioTrack.setFadeInDuration(fadeInDuration);
                    break;
                }
            }
        }
    }

    /**
     * Mirrors the fade-in method; other trackType values reach only the player.
     */
    public final void setAudioTrackFadeOutDuration(String uuid, long fadeOutDuration, int trackType) {
        int audioTrackId = getTrackId(uuid);

        mFFPlayer.setAudioTrackFadeOutDuration(mPlayerId, audioTrackId, fadeOutDuration);
        if (trackType == 0) {
            for (VideoTrack videoTrack : videoTracks) {
                if (uuid.equals(videoTrack.getUuid())) {
                    videoTrack.setFadeOutDuration(fadeOutDuration);
                    break;
                }
            }
        } else if (trackType == 1) {
            for (AudioTrack audioTrack : audioTracks) {
                if (uuid.equals(audioTrack.getUuid())) {
                    audioTrack.setFadeOutDuration(fadeOutDuration);
                    break;
                }
            }
        }
    }


    /***********************************************图片********************************************/

    public final void addImageTrack(PictureTrack pictureTrack) {
        // No url check is done, and the id is not returned. A non-positive id leaves every cache
        // unchanged.
        final int pictureTrackId = mFFPlayer.addImageTrack(
                mPlayerId, pictureTrack.getUrl(), pictureTrack.getTimeStart(), pictureTrack.getTimeEnd(),
                pictureTrack.getPictureX(), pictureTrack.getPictureY(), pictureTrack.getPictureWidth(),
                pictureTrack.getPictureHeight(), pictureTrack.getPictureRotateAngle());
        if (pictureTrackId > 0) {
            pictureTrack.setTrackId(pictureTrackId);
            pictureTracks.add(pictureTrack);

            // 缓存uuid
            retPathMap.put(pictureTrack.getUuid(), pictureTrackId);

            // The filter is applied only after the add succeeded and the id is known.
            if (!pictureTrack.getPictureFilter().isEmpty()) {
                mFFPlayer.setImageFilter(mPlayerId, pictureTrackId, pictureTrack.getPictureFilter());
            }
        }
    }

    public final void removeImageTrack(String uuid) {
        // Unlike the video and audio removals, this calls the player even when the uuid is
        // unknown, with id 0.
        int pictureTrackId = getTrackId(uuid);
        mFFPlayer.removeImageTrack(mPlayerId, pictureTrackId);
        for (Iterator<PictureTrack> it = pictureTracks.iterator(); it.hasNext(); ) {
            final PictureTrack track = it.next();
            if (uuid.equals(track.getUuid())) {
                it.remove();
                break;
            }
        }
    }

    public final int hasImageTrack() {
        // Returns the player's raw int rather than a boolean.
        return mFFPlayer.hasImageTrack(mPlayerId);
    }

    public final void modifyImageTrackAttribute(String uuid, long timeStart, long timeEnd, float x, float y, int width, int height, float rotateAngle) {
        int pictureTrackId = getTrackId(uuid);

        // Always sent to the player; only a cached track with the same uuid gets the new geometry.
        mFFPlayer.modifyImageTrackAttribute(
                mPlayerId, pictureTrackId, timeStart, timeEnd, x, y, width, height, rotateAngle);

        for (PictureTrack pictureTrack : pictureTracks) {
            if (uuid.equals(pictureTrack.getUuid())) {
                pictureTrack.setTimeStart(timeStart);
                pictureTrack.setTimeEnd(timeEnd);
                pictureTrack.setPictureX(x);
                pictureTrack.setPictureY(y);
                pictureTrack.setPictureWidth(width);
                pictureTrack.setPictureHeight(height);
                pictureTrack.setPictureRotateAngle(rotateAngle);
                break;
            }
        }
    }

    // 将指定id的PictureTrack移至末尾
    public final void moveImageTrackToTop(String uuid) {
        // The cache order is the order replay re-adds pictures, so moving the entry to the end
        // makes it the last one re-added, in step with the player call.
        int pictureTrackId = getTrackId(uuid);

        mFFPlayer.moveImageTrackToTop(mPlayerId, pictureTrackId);

        for (Iterator<PictureTrack> iterator = pictureTracks.iterator(); iterator.hasNext(); ) {
            PictureTrack p = iterator.next();
            if (uuid.equals(p.getUuid())) {
                iterator.remove();
                pictureTracks.add(p);
                break;
            }
        }
    }

    /***********************************************抽帧********************************************/

    public final Bitmap getCurrentImageFrame(long timestamp, int displayMode) {
        // This overload and the next pass a timestamp and display mode instead of a player id; 0,
        // 0 fill the expected width and height.
        return mFFPlayer.getCurrentImageFrame(timestamp, displayMode, 0, 0);
    }

    public final Bitmap getCurrentImageFrame(long timestamp, int displayMode, int expectWidth, int expectHeight) {
        return mFFPlayer.getCurrentImageFrame(timestamp, displayMode, expectWidth, expectHeight);
    }

    public final Bitmap getCurrentImageFrame(String uuid) {
        int pictureTrackId = getTrackId(uuid);
        // Uses the player id and the picture track id resolved from the uuid, with 0, 0 for the
        // size.
        return mFFPlayer.getCurrentImageFrame(mPlayerId, pictureTrackId, 0, 0);
    }

    public final void setImageFilter(String uuid, String pictureFilter) {
        int pictureTrackId = getTrackId(uuid);

        // Cached so replay re-applies it when it is non-empty.
        mFFPlayer.setImageFilter(mPlayerId, pictureTrackId, pictureFilter);

        for (PictureTrack pictureTrack : pictureTracks) {
            if (uuid.equals(pictureTrack.getUuid())) {
                pictureTrack.setPictureFilter(pictureFilter);
                break;
            }
        }
    }

    public final void setImageTrackEnable(String uuid, boolean enable) {
        int pictureTrackId = getTrackId(uuid);
        // The enabled state is held only by the player; PictureTrack has no field for it, so
        // replay does not restore it.
        mFFPlayer.setImageTrackEnable(mPlayerId, pictureTrackId, enable);
    }

    public final List<PictureTrack> getImageTracks() {return pictureTracks;}


    /*********************************************文本图层******************************************/

    // 返回tid
    public final int addTextTrack(TextTrack textTrack) {
        // A null track returns -1. Text is added through addImageTrack using the url and the text
        // geometry fields. Its id goes into retPathMap, but not into the TextTrack object.
        if (textTrack == null) {
            return -1;
        }

        int trackId = mFFPlayer.addImageTrack(
                mPlayerId, textTrack.getUrl(), textTrack.getTimeStart(), textTrack.getTimeEnd(),
                textTrack.textX, textTrack.textY, textTrack.width,
                textTrack.height, textTrack.textRotateAngle);
        if (trackId > 0) {
            textTracks.add(textTrack);
            // 缓存uuid
            retPathMap.put(textTrack.getUuid(), trackId);
        }
        return trackId;
    }

    // 返回tid
    public final int addTextTrack(TextTrack textTrack, Bitmap bitmap, Boolean useRawVideo) {
        // Same as the url overload, but the image comes from the given Bitmap through
        // addImageTrack2. useRawVideo is passed through unchanged.
        if (textTrack == null) {
            return -1;
        }

        int trackId = mFFPlayer.addImageTrack2(
                mPlayerId, bitmap, textTrack.getTimeStart(), textTrack.getTimeEnd(),
                textTrack.textX, textTrack.textY, textTrack.width,
                textTrack.height, textTrack.textRotateAngle, useRawVideo);
        if (trackId > 0) {
            textTracks.add(textTrack);
            retPathMap.put(textTrack.getUuid(), trackId);
        }
        return trackId;
    }

    public final void removeTextTrack(String uuid) {

        // Called even for id 0; the cache entry is then matched by uuid.
        int pictureTrackId = getTrackId(uuid);

        mFFPlayer.removeTextTrack(mPlayerId, pictureTrackId);
        for (Iterator<TextTrack> it = textTracks.iterator(); it.hasNext(); ) {
            final TextTrack track = it.next();
            if (uuid.equals(track.getUuid())) {
                it.remove();
                break;
            }
        }
    }

    public final int hasTextTrack() {
        return mFFPlayer.hasTextTrack(mPlayerId);
    }

    public final void modifyTextTrackAttribute(String uuid, String textContent, String url, int textColor, String textHexColor,
                                               float textSize, float textX, float textY, float textRotateAngle,
                                               float textTransparency, long timeStart, long timeEnd) {
        // textColor is not sent to the player. Only textHexColor goes to the player, while both
        // are stored on the cached track.
        int textTrackId = getTrackId(uuid);

        mFFPlayer.modifyTextTrackAttribute(
                mPlayerId, textTrackId, textContent, url, textHexColor,
                textSize, textX, textY, textRotateAngle, textTransparency, timeStart, timeEnd);

        for (TextTrack textTrack : textTracks) {
            if (uuid.equals(textTrack.getUuid())) {
                textTrack.setTextContent(textContent);
                textTrack.setUrl(url);
                textTrack.setTextHexColor(textHexColor);
                textTrack.setTextColor(textColor);
                textTrack.setTextSize(textSize);
                textTrack.setTextX(textX);
                textTrack.setTextY(textY);
                textTrack.setTextRotateAngle(textRotateAngle);
                textTrack.setTextTransparency(textTransparency);
                textTrack.setTimeStart(timeStart);
                textTrack.setTimeEnd(timeEnd);
                break;
            }
        }

    }

    // 将指定id的TextTrack移至末尾
    public final void moveTextTrackToTop(String uuid) {
        // Moves the player track and moves the cached entry to the end of textTracks, the same as
        // moveImageTrackToTop.
        int pictureTrackId = getTrackId(uuid);
        mFFPlayer.moveTextTrackToTop(mPlayerId, pictureTrackId);
        for (Iterator<TextTrack> iterator = textTracks.iterator(); iterator.hasNext(); ) {
            TextTrack p = iterator.next();
            if (uuid.equals(p.getUuid())) {
                iterator.remove();
                textTracks.add(p);
                break;
            }
        }
    }

    public final void setTextTrackEnable(String uuid, boolean enable) {

        // Not cached; only the player holds the enabled state.
        int textTrackId = getTrackId(uuid);
        mFFPlayer.setTextTrackEnable(mPlayerId, textTrackId, enable);
    }

    public final List<TextTrack> getTextTrackList() {return textTracks;}


    /*********************************************播放相关******************************************/

    public final void useOpenGL(boolean useOpenGL) {
        // Read only when createPlayer runs, so a change affects only players created afterwards.
        this.useOpenGL = useOpenGL;
    }

    // 解码模式变化时重新创建播放器
    public final void forceUseSWDecode(boolean isForce) {
        // A change destroys the player and creates a new one. If a DecodeModeFactory is set, its
        // answer wins. Example: the factory returns false and this is called with true. The flag
        // becomes true and the player is destroyed. createOrUpdatePlayer then sees false != true,
        // resets the flag to false, and creates the player in that mode.
        final boolean oldValue = forceUseSWDecode;
        forceUseSWDecode = isForce;
        if (oldValue != forceUseSWDecode) {
            destroy();
            createOrUpdatePlayer();
        }
    }

    // mPlayerId > 0 时暂停播放
    private void suspendPlayer() {
        // Does nothing without a player. Otherwise it pauses and reports the current time through
        // onPlayPause.
        if (mPlayerId > 0) {
            mFFPlayer.pause(mPlayerId);
            if (mPlayerCallback != null) {
                mPlayerCallback.onPlayPause(mFFPlayer.getCurrentTime(mPlayerId));
            }
        }
    }

    // mSurfaceHolder不为null
    private void createOrUpdatePlayer() {
        // Needs a holder; the size is not checked here.
        if (mSurfaceHolder == null) {
            FFmpeg.logMessage("Player create failure: mSurfaceHolder is null");
            return;
        }
        // 在此处判断解码模式是否变化
        if (mDecodeModeFactory != null) {
            // Reading the factory first means a pending mode change forces a new player even when
            // the old one still exists.
            final boolean forceUseSWDecode = mDecodeModeFactory.isForceUseSWDecode();
            if (this.forceUseSWDecode != forceUseSWDecode) {
                this.forceUseSWDecode = forceUseSWDecode;
                // destroy() sets mPlayerId to 0, so the liveness check below fails and a new
                // player is created.
                destroy();
            }
        }

        // Both checks are needed: a positive id may refer to a player that no longer exists, and
        // then a new one is created. A live player only swaps surfaces and keeps its tracks.
        if (mPlayerId > 0 && mFFPlayer.playerExist(mPlayerId) == 1) {
            // 设置新的SurfaceView
            mFFPlayer.setNewSurfaceView(mPlayerId, mSurfaceHolder.getSurface());
            return;
        }

        // A non-positive result is an error code that is logged negated in hex; for example -5
        // logs 0x00000005. The caches are kept for the next attempt.
        mPlayerId = mFFPlayer.createPlayer(mSurfaceHolder.getSurface(),
                forceUseSWDecode, useOpenGL, mOnPlayListener);
        if (mPlayerId <= 0) {
            FFmpeg.logMessage(String.format(Locale.getDefault(),
                    "Player create failure(errCode=0x%08x)", -mPlayerId));
            return;
        }
        FFmpeg.logMessage("Player create success(player_id=" + mPlayerId + ")");

        // 重新填充播放器轨道信息
        // 1. 重新设置视频轨道
        for (int i = 0; i < videoTracks.size(); ++i) {
            // Replay follows cache order. Index 0 becomes the main track, and each later track is
            // appended with position -1, so the order is rebuilt by insertion order alone.
            final VideoTrack track = videoTracks.get(i);

            int videoTrackId;

            // 1st item in list
            if (i == 0) {
                videoTrackId = mFFPlayer.setMainTrack(mPlayerId, track.getUrl(),
                        track.isIgnoreAudioTrack(), track.getTimeStart(),
                        track.getTimeEnd());
            } else {
                videoTrackId = mFFPlayer.addVideoTrack(mPlayerId, track.getUrl(),
                        track.isIgnoreAudioTrack(), track.getTimeStart(), track.getTimeEnd(),
                        track.getOverlayDuration(), track.getOverlayIndex(), -1);
            }

            FFmpeg.logMessage("uuid set trackId: " + videoTrackId);

            // The id is stored even when it is not positive, but the uuid is mapped only on
            // success. A failed track therefore keeps whatever id retPathMap held before.
            track.setTrackId(videoTrackId);
            // 复制VideoTrack内自定义属性
            if (videoTrackId > 0) {
                retPathMap.put(track.getUuid(), videoTrackId);
                if (track.getVolumePercent() != 1) {
                    mFFPlayer.setAudioTrackVolume(mPlayerId, videoTrackId, track.getVolumePercent());
                }
                if (!track.getVideoFilterDesc().isEmpty()) {
                    mFFPlayer.setVideoFilter(mPlayerId, videoTrackId, track.getVideoFilterDesc());
                }
                if (!track.getAudioFilterDesc().isEmpty()) {
                    mFFPlayer.setAudioFilter(mPlayerId, videoTrackId, track.getAudioFilterDesc());
                }
                if (track.getVideoRotate() != 0) {
                    mFFPlayer.setVideoRotate(mPlayerId, videoTrackId, track.getVideoRotate());
                }
                if (track.getFadeInDuration() != 0) {
                    mFFPlayer.setAudioTrackFadeInDuration(mPlayerId, videoTrackId, track.getFadeInDuration());
                }
                if (track.getFadeOutDuration() != 0) {
                    mFFPlayer.setAudioTrackFadeOutDuration(mPlayerId, videoTrackId, track.getFadeOutDuration());
                }
            }
        }
        // 2. 重新设置音频轨道
        for (AudioTrack track : audioTracks) {
            // Unlike addAudioTrack, replay does not check hasVideoTrack before adding.
            final int audioTrackId = mFFPlayer.addAudioTrack(mPlayerId, track.getUrl(),
                    track.getTimeOffset(), track.getTimeStart(), track.getTimeEnd(),
                    track.getVolumePercent());

            track.setTrackId(audioTrackId);
            // 复制AudioTrack内自定义属性
            if (audioTrackId > 0) {
                retPathMap.put(track.getUuid(), audioTrackId);
                if (track.getVolumePercent() != 1) {
                    mFFPlayer.setAudioTrackVolume(mPlayerId, audioTrackId, track.getVolumePercent());
                }
                if (!track.getAudioFilterDesc().isEmpty()) {
                    mFFPlayer.setAudioFilter(mPlayerId, audioTrackId, track.getAudioFilterDesc());
                }
                if (track.getFadeInDuration() != 0) {
                    mFFPlayer.setAudioTrackFadeInDuration(mPlayerId, audioTrackId, track.getFadeInDuration());
                }
                if (track.getFadeOutDuration() != 0) {
                    mFFPlayer.setAudioTrackFadeOutDuration(mPlayerId, audioTrackId, track.getFadeOutDuration());
                }
            }
        }

        // 3. 重新设置图片轨道
        for (PictureTrack track : pictureTracks) {
            // Pictures are re-added in list order, which moveImageTrackToTop keeps in step with
            // the player.
            final int pictureTrackId = mFFPlayer.addImageTrack(mPlayerId, track.getUrl(),
                    track.getTimeStart(), track.getTimeEnd(),
                    track.getPictureX(), track.getPictureY(),
                    track.getPictureWidth(), track.getPictureHeight(), track.getPictureRotateAngle());
            track.setTrackId(pictureTrackId);
            // 复制ImageTrack内自定义属性
            if (pictureTrackId > 0) {
                retPathMap.put(track.getUuid(), pictureTrackId);
                if (!track.getPictureFilter().isEmpty()) {
                    mFFPlayer.setImageFilter(mPlayerId, pictureTrackId, track.getPictureFilter());
                }
            }
        }

        // Fired only after a new player is created and all tracks are replayed; a surface swap or
        // a failed creation does not fire it.
        if (mPlayerCallback != null) mPlayerCallback.onPlayCreated();
    }

    public final void destroy() {
        // Sets the id to 0 but keeps every cache, so the next createOrUpdatePlayer rebuilds the
        // same edit.
        if (mPlayerId > 0) {
            mFFPlayer.destroyPlayer(mPlayerId);
            mPlayerId = 0;
        }
    }

    public final long getPlayerId() {
        return mPlayerId;
    }

    /**
     * Forgets the id without destroying the player. After this the controller neither addresses
     * nor destroys that player, and the next createOrUpdatePlayer creates a new one.
     */
    public final long stripPlayer() {
        final long id = mPlayerId;
        mPlayerId = 0;
        return id;
    }

    public final boolean playerIsCreated() {
        return mPlayerId > 0;
    }

    public final boolean play() {
        // Any non-negative code counts as success; 2 additionally reports onPlayResume.
        final int errCode = mFFPlayer.play(mPlayerId);
        if (errCode >= 0) {
            if (errCode == 2 && mPlayerCallback != null) mPlayerCallback.onPlayResume();
            return true;
        }
        return false;
    }

    public final boolean isPlaying() {
        // The player signals playing by returning 0, not a positive value.
        return mFFPlayer.isPlaying(mPlayerId) == 0;
    }

    public final boolean isIdle() {
        // Uses the same convention: 0 means idle.
        return mFFPlayer.isIdle(mPlayerId) == 0;
    }

    public final boolean pause() {
        // Pausing needs both a playing state and a 0 result from pause; only then is onPlayPause
        // called with the current time.
        if (isPlaying() && mFFPlayer.pause(mPlayerId) == 0) {
            if (mPlayerCallback != null) mPlayerCallback.onPlayPause(getCurrentTime());
            return true;
        }
        return false;
    }

    public final void stop() {
        mFFPlayer.stop(mPlayerId);
    }

    public final long seek(long timestamp) {
        // Defaults to FLAG_EXACT; the overload below takes the flag from the caller.
        return mFFPlayer.seekTo(mPlayerId, timestamp, FFPlayer.SeekFlag.FLAG_EXACT);
    }

    public final long seek(long timestamp, FFPlayer.SeekFlag flag) {
        return mFFPlayer.seekTo(mPlayerId, timestamp, flag);
    }

    public final void setVolume(float volume) {
        mFFPlayer.setVolume(mPlayerId, volume);
    }

    public final float getVolume() {
        return mFFPlayer.getVolume(mPlayerId);
    }

    public final long[] getDuration() {
        // Returns the player's array as given.
        return mFFPlayer.getDurations(mPlayerId);
    }

    public final long getCurrentTime() {
        return mFFPlayer.getCurrentTime(mPlayerId);
    }

    public final void setSpeed(float speed) {
        mFFPlayer.setSpeed(mPlayerId, speed);
    }

    public final void fullScreen(boolean enable) {
        mFFPlayer.fullScreen(mPlayerId, enable);
    }

    public final boolean isFullScreen() {
        return mFFPlayer.isFullScreen(mPlayerId);
    }

    /*****************************************视频编码、合成、导出*************************************/

    public final int export(String path, int width, int height, int frameRate,
                            int bitRate, int sampleRate, FFPlayer.ExportSpeed speed,
                            FFPlayer.ExportLatency latency, FFPlayer.ExportListener listener) {
        // Pass-through; the listener receives progress directly from the player.
        return mFFPlayer.export(mPlayerId, path, width, height,
                frameRate, bitRate, sampleRate, speed, latency, listener);
    }

    public final void cancelExport() {
        mFFPlayer.cancelExport(mPlayerId);
    }

    /*******************************************播放器状态回调******************************************/

    public interface PlayerCallback {
        /**
         * Called after a new player exists and its tracks have been replayed.
         */
        void onPlayCreated();

        void onPlayStart();

        /**
         * Called after a surface change or a retry, and only when a player exists.
         */
        void onWindowChanged(int width, int height);

        /**
         * Called from pause() and when the surface is destroyed, with the player's current time.
         */
        void onPlayPause(long timestamp);

        /**
         * Called when play() gets code 2.
         */
        void onPlayResume();

        void onPlayEnd(int errCode);

        void onProgress(long timestamp, long duration);
    }

    public interface DecodeModeFactory {
        /**
         * Asked on every createOrUpdatePlayer; a changed answer rebuilds the player.
         */
        boolean isForceUseSWDecode();
    }

    /*********************************************数据缓存********************************************/

    static class BaseTrack implements Serializable {
        @Expose
        private String uuid = null;
        @Expose
        private String url = null;
        /**
         * 0 until a player returns an id; replay may also store a non-positive failure value here.
         */
        private int trackId = 0;
        @Expose
        private long timeStart = 0;
        /**
         * The default -1 is passed to the player unchanged.
         */
        @Expose
        private long timeEnd = -1;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getTrackId() {
            return trackId;
        }

        public void setTrackId(int trackId) {
            this.trackId = trackId;
        }

        public long getTimeStart() {
            return timeStart;
        }

        public void setTimeStart(long timeStart) {
            this.timeStart = timeStart;
        }

        public long getTimeEnd() {
            return timeEnd;
        }

        public void setTimeEnd(long timeEnd) {
            this.timeEnd = timeEnd;
        }
    }

    /**
     * volumePercent defaults to 1, and 1 is the value the add and replay paths skip when
     * re-sending volume.
     */
    static class Track extends BaseTrack {
        @Expose
        private long fadeInDuration = 0;
        @Expose
        private long fadeOutDuration = 0;
        @Expose
        private float volumePercent = 1;

        public long getFadeInDuration() {
            return fadeInDuration;
        }

        public void setFadeInDuration(long fadeInDuration) {
            this.fadeInDuration = fadeInDuration;
        }

        public long getFadeOutDuration() {
            return fadeOutDuration;
        }

        public void setFadeOutDuration(long fadeOutDuration) {
            this.fadeOutDuration = fadeOutDuration;
        }

        public float getVolumePercent() {
            return volumePercent;
        }

        public void setVolumePercent(float volumePercent) {
            this.volumePercent = volumePercent;
        }
    }

    /**
     * Every exposed field here is re-sent on replay: the add parameters always, and filters,
     * rotation, volume and fades only when they differ from their defaults.
     */
    public static class VideoTrack extends Track {
        @Expose
        private boolean ignoreAudioTrack = false;
        @Expose
        private int overlayDuration = 0;
        @Expose
        private int overlayIndex = 0;
        @Expose
        private String videoFilterDesc = "";
        @Expose
        private String audioFilterDesc = "";
        /**
         * Re-sent on replay only when it is non-zero.
         */
        @Expose
        private int videoRotate = 0;

        public int getVideoRotate() { return videoRotate; }

        public void setVideoRotate(int videoRotate) { this.videoRotate = videoRotate; }

        public String getVideoFilterDesc() {
            return videoFilterDesc;
        }

        public void setVideoFilterDesc(String videoFilterDesc) {
            this.videoFilterDesc = videoFilterDesc;
        }

        public String getAudioFilterDesc() {
            return audioFilterDesc;
        }

        public void setAudioFilterDesc(String audioFilterDesc) {
            this.audioFilterDesc = audioFilterDesc;
        }

        public boolean isIgnoreAudioTrack() {
            return ignoreAudioTrack;
        }

        public void setIgnoreAudioTrack(boolean ignoreAudioTrack) {
            this.ignoreAudioTrack = ignoreAudioTrack;
        }

        public int getOverlayDuration() { return overlayDuration; }

        public void setOverlayDuration(int overlayDuration) { this.overlayDuration = overlayDuration; }

        public int getOverlayIndex() {
            return overlayIndex;
        }

        public void setOverlayIndex(int overlayIndex) { this.overlayIndex = overlayIndex; }
    }

    /**
     * timeOffset is passed to addAudioTrack both on add and on replay, before the volume, filter
     * and fades.
     */
    public static class AudioTrack extends Track {
        @Expose
        private String audioFilterDesc = "";
        @Expose
        private long timeOffset;

        public String getAudioFilterDesc() {
            return audioFilterDesc;
        }

        public void setAudioFilterDesc(String audioFilterDesc) {
            this.audioFilterDesc = audioFilterDesc;
        }

        public long getTimeOffset() {
            return timeOffset;
        }

        public void setTimeOffset(long timeOffset) {
            this.timeOffset = timeOffset;
        }
    }

    /**
     * Geometry and rotation go to addImageTrack; the filter is applied afterwards only when it is
     * non-empty.
     */
    public static class PictureTrack extends BaseTrack {
        @Expose
        private int pictureWidth = 0;
        @Expose
        private int pictureHeight = 0;
        @Expose
        private float pictureX = 0;
        @Expose
        private float pictureY = 0;
        @Expose
        private float pictureRotateAngle = 0;
        @Expose
        private String pictureFilter = "";

        public String getPictureFilter() {
            return pictureFilter;
        }

        public void setPictureFilter(String pictureFilter) {
            this.pictureFilter = pictureFilter;
        }

        public float getPictureRotateAngle() {
            return pictureRotateAngle;
        }

        public void setPictureRotateAngle(float pictureRotateAngle) {
            this.pictureRotateAngle = pictureRotateAngle;
        }


        public int getPictureWidth() {
            return pictureWidth;
        }

        public void setPictureWidth(int pictureWidth) {
            this.pictureWidth = pictureWidth;
        }

        public int getPictureHeight() {
            return pictureHeight;
        }

        public void setPictureHeight(int pictureHeight) {
            this.pictureHeight = pictureHeight;
        }

        public float getPictureX() {
            return pictureX;
        }

        public void setPictureX(float x) {
            this.pictureX = x;
        }

        public float getPictureY() {
            return pictureY;
        }

        public void setPictureY(float y) {
            this.pictureY = y;
        }
    }

    /**
     * addTextTrack reads textX, textY, width, height and textRotateAngle directly. textColor is
     * only stored, while textHexColor is what modifyTextTrackAttribute sends to the player.
     */
    public static class TextTrack extends BaseTrack {
        // 原始文本输入
        @Expose
        private String textContent = "";
        @Expose
        private float textSize = 0;
        @Expose
        private float textRotateAngle = 0;
        @Expose
        private float textX = -1;
        @Expose
        private float textY = -1;
        @Expose
        private int textColor = -1;
        @Expose
        private float textTransparency = 1f;
        @Expose
        private String textHexColor = "0xffffff";
        @Expose
        private int width = 0;
        @Expose
        private int height = 0;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }



        public String getTextContent() {
            return textContent;
        }

        public void setTextContent(String textContent) {
            this.textContent = textContent;
        }

        public String getTextHexColor() {
            return textHexColor;
        }

        public void setTextHexColor(String textHexColor) {
            this.textHexColor = textHexColor;
        }

        public float getTextSize() {
            return textSize;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public float getTextRotateAngle() {
            return textRotateAngle;
        }

        public void setTextRotateAngle(float textRotateAngle) {
            this.textRotateAngle = textRotateAngle;
        }

        public float getTextX() {
            return textX;
        }

        public void setTextX(float x) {this.textX = x;}

        public float getTextY() {
            return textY;
        }

        public void setTextY(float y) {this.textY = y;}

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public float getTextTransparency() {
            return textTransparency;
        }

        public void setTextTransparency(float textTransparency) {
            this.textTransparency = textTransparency;
        }
    }
}
