/*
 * SurfaceView that owns one MediaController and hands it the surface's lifecycle callbacks. It
 * also signals the controller each time the window gains focus, and exposes the controller so
 * callers can drive playback.
 */
package com.jalnerel.onecut.nativelib.media;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 封装{@link MediaController}的视频显示view
 */
public class VideoView extends SurfaceView {

    private final MediaController mMediaController = new MediaController();

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = this.getHolder();
        // Surface creation, change and destruction events go to the controller's callback object.
        holder.addCallback(mMediaController.getSurfaceHolderCallback());
        holder.setFormat(PixelFormat.RGBA_8888);
        // Fires on every focus gain, so onViewShowCompleted can be called more than once over the
        // view's life.
        getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
            if (hasFocus) {
                mMediaController.onViewShowCompleted();
            }
        });

    }

    public VideoView(Context context) {
        this(context, null);
    }

    public MediaController getMediaController() {
        return mMediaController;
    }
}
