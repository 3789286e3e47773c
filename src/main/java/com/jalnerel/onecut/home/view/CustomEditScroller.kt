package com.jalnerel.onecut.home.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import com.syretor.android.framework.log.LogUtil
import com.jalnerel.onecut.home.view.listener.EditScrollCallback
import com.jalnerel.onecut.home.view.listener.OnSelectChangeListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager

class CustomEditScroller(context: Context) : HorizontalScrollView(context), View.OnTouchListener, TrackClickListener, EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener

{
    @JvmField
    var mScrollOffset: Int = 0

    private var mLeftLayoutParams: ViewGroup.LayoutParams? = null
    private var leftViewWidth = 0
    private var positionListener: OnSelectChangeListener? = null
    private lateinit var mVideoEditLeftView: View
    private lateinit var mPlaceholderView: View
    private var dragging = false
    @JvmField
    var mLayoutWidth: Float = 0f
    @JvmField
    var mainTrack: MainTrackView? = null
    @JvmField
    var secondaryTrack: SecondaryTrackManager? = null
    @JvmField
    var mIsRemovingVideoTrack: Boolean = false
    private var mScrollerCallback: PositionListener? = null

    // Receives the raw horizontal scroll x in pixels, not the converted position.
    interface PositionListener {
        fun onPositionChanged(i: Int)
    }

    class ScrollState {
        var changed: Boolean = false
        @JvmField
        var index: Int = -1
    }

    companion object

    private val densityScreenWidth = 0
    @JvmField
    var zoomProportion = 0
    @JvmField
    var endDistance = 0
    @JvmField
    val initialWidth = 0
    private val leftViewHeight = 0
    @JvmField
    val baseScale = 0f
    @JvmField
    var itemSpan: Float = 0f
    private val leftPadding = 0
    @JvmField
    var mainTouchMode: Int = 0
    @JvmField
    var cutting: Boolean = false
    @JvmField
    var density: Float = 0f

    private var isPointUp = false

    private val autoScrollRunnable2: Runnable = Runnable {
        StringBuilder("endXDistance: ")!!.append(mScrollOffset).append(" mHalfScreenW: ").append(densityScreenWidth).append(" mIsCutVideo: ").append(dragging).append(" mIsPointUp: ").append(isPointUp).append(" mIsRemovingVideoTrack: ").append(mIsRemovingVideoTrack).toString()

        if (!isPointUp){            //如果不是手指松开触发的，就不执行滑动到指定位置项
            return@Runnable
        }
        autoScroll()
    }





    // Restores the left view to leftPadding by leftViewHeight, creating FrameLayout params when
    // the view has none.
    private fun resetVideoEditLeftView() {
        mLeftLayoutParams = mVideoEditLeftView.layoutParams
        if (mLeftLayoutParams != null) {
            mLeftLayoutParams!!.width = leftPadding
            mLeftLayoutParams!!.height = leftViewHeight
        } else {
            mLeftLayoutParams = FrameLayout.LayoutParams(leftPadding, leftViewHeight)
        }
        mVideoEditLeftView.setLayoutParams(mLeftLayoutParams)
    }

    // Grows or shrinks the left view by the offset, never below leftPadding
    private fun setVideoEditLeftWidth(offset: Int) {
        mLeftLayoutParams = mVideoEditLeftView.layoutParams
        if (mLeftLayoutParams != null) {
            var i = leftPadding
            // If the layout params are missing, the offset is ignored, the view is reset to
            // leftPadding, and leftViewWidth keeps its old value.
            if (mLeftLayoutParams!!.width + offset >= leftPadding) {
                i = mLeftLayoutParams!!.width + offset
            }
            leftViewWidth = i
            mLeftLayoutParams!!.width = leftViewWidth
            mLeftLayoutParams!!.height = leftViewHeight
        } else {
            mLeftLayoutParams = FrameLayout.LayoutParams(leftPadding, leftViewHeight)
        }
        mVideoEditLeftView.setLayoutParams(mLeftLayoutParams)
    }

    fun setScrollerCallback(callback: PositionListener?) {
        this.mScrollerCallback = callback
    }

    private fun setPlaceholderViewHeight(height: Int) {
        mLeftLayoutParams = mPlaceholderView.layoutParams
        if (mLeftLayoutParams != null) {
            mLeftLayoutParams!!.height = height
            mLeftLayoutParams!!.width = leftViewHeight
            mPlaceholderView.setLayoutParams(mLeftLayoutParams)
        }
    }

    fun setZoomProportion(zoomProportion: Int) {
        this.zoomProportion = zoomProportion
        updateZoom(true)
    }

    private fun updateZoom(animated: Boolean) {
        val trackManager: SecondaryTrackManager? = secondaryTrack
        if (trackManager != null) {
            val zoom = zoomProportion
            // Skips the whole rescale when the zoom is unchanged, so repeated calls with the same
            // value leave track sizes as they are.
            if (trackManager.framesPerSecond != zoom) {
                // Float division, so a zoom of zero gives infinite values here instead of
                // throwing.
                trackManager.pixelsPerFrame = trackManager.maxWidth / zoom.toFloat()
                trackManager.audioController.pixelsPerSecond = trackManager.pixelsPerFrame
                trackManager.pictureController.pixelsPerSecond = trackManager.pixelsPerFrame
                trackManager.textController.volumeScale = trackManager.pixelsPerFrame
                // zoomScale is the old-to-new ratio, so it must read framesPerSecond before that
                // field is overwritten with the new zoom further down; the widths and positions
                // below are rescaled relative to their current values.
                trackManager.zoomScale = trackManager.framesPerSecond / zoom.toFloat()
                // Cleared so the loop below can collect the largest right edge among the rescaled
                // tracks.
                trackManager.layoutWidth = 0
                val count: Int = trackManager.mSecondaryTrackInformations.size

                // Rescale every secondary track to the new zoom and track the widest right edge
                for (index in 0 until count) {
                    trackManager.mInformation = trackManager.mSecondaryTrackInformations[index]
                    when (trackManager.mInformation.trackType) {
                        2 -> {
                            val controller = trackManager.audioController
                            val information = trackManager.mInformation
                            val pixelsPerFrame = trackManager.pixelsPerFrame
                            val scale = trackManager.zoomScale
                            controller.pixelsPerSecond = pixelsPerFrame
                            information.cutFrontDistance = information.cutFrontDistance * scale
                            // Only the part above minWidth scales and minWidth itself stays fixed:
                            // width 130, minWidth 30, scale 0.5 gives 100 * 0.5 + 30 = 80.
                            information.defaultSecondaryTrackWidth = (information.defaultSecondaryTrackWidth - controller.minWidth) * scale + controller.minWidth
                            information.secondaryTrackWidth = (information.secondaryTrackWidth - controller.minWidth) * scale + controller.minWidth
                            controller.setIconWidth(information.secondaryTrackIconView, information.secondaryTrackWidth.toInt())
                            information.soundManager.setSoundSize(information.secondaryTrackWidth.toInt(), controller.soundHeight)
                            val moveListener = controller.moveListener
                            if (moveListener != null) {
                                // The x position scales the same way around startOffset, so a
                                // track sitting at startOffset does not move.
                                moveListener.onTrackXChanged(information, (information.secondaryTrackIconView.translationX - controller.startOffset) * scale + controller.startOffset)
                            }

                            information.soundManager.setIntactWidth((information.intactTime * controller.pixelsPerSecond).toInt())
                            information.soundManager.setZoom(zoom)
                        }

                        3 -> {
                            val controller = trackManager.pictureController
                            val information = trackManager.mInformation
                            val pixelsPerFrame = trackManager.pixelsPerFrame
                            val scale = trackManager.zoomScale
                            controller.pixelsPerSecond = pixelsPerFrame
                            information.secondaryTrackWidth = (information.secondaryTrackWidth - controller.minWidth) * scale + controller.minWidth
                            controller.setIconWidth(information.secondaryTrackIconView, information.secondaryTrackWidth.toInt())
                            information.soundManager.setSoundSize(information.secondaryTrackWidth.toInt(), controller.soundHeight)
                            val moveListener = controller.moveListener
                            if (moveListener != null) {
                                moveListener.onTrackXChanged(information, (information.secondaryTrackIconView.translationX - controller.startOffset) * scale + controller.startOffset)
                            }

                            information.soundManager.setZoom(zoom)
                        }

                        4 -> {
                            val controller = trackManager.textController
                            val information = trackManager.mInformation
                            val pixelsPerFrame = trackManager.pixelsPerFrame
                            val scale = trackManager.zoomScale
                            controller.volumeScale = pixelsPerFrame
                            information.secondaryTrackWidth = (information.secondaryTrackWidth - controller.doubleMargin) * scale + controller.doubleMargin
                            controller.resizeIcon(information.secondaryTrackIconView, information.secondaryTrackWidth.toInt())
                            information.soundManager.setSoundSize(information.secondaryTrackWidth.toInt(), controller.soundHeight)
                            val moveListener = controller.positionListener
                            if (moveListener != null) {
                                moveListener.onTrackXChanged(information, (information.secondaryTrackIconView.translationX - controller.initialX) * scale + controller.initialX)
                            }

                            information.soundManager.setZoom(zoom)
                        }
                    }
                    val currentX = trackManager.mInformation.currentX
                    val right = (currentX + trackManager.mInformation.secondaryTrackWidth).toInt()
                    if (trackManager.layoutWidth < right) {
                        trackManager.layoutWidth = right
                    }
                }

                trackManager.framesPerSecond = zoom
                // With no secondary tracks, or none ending right of zero, the layout width stays 0
                // and setLayoutWidth is not called.
                if (trackManager.layoutWidth > 0) {
                    StringBuilder().append("mLayoutWidth: ").append(trackManager.layoutWidth)
                    LogUtil.debug("zoomLayoutWidth")
                    val layoutWidth: Int = trackManager.layoutWidth
                    trackManager.layoutWidth = 0
                    trackManager.setLayoutWidth(layoutWidth, true)
                }
            }
        }

        if (mainTrack != null) {
            // Offset passed to the main track is measured past densityScreenWidth and never
            // negative: scroll 300 with width 500 gives 0, and scroll 700 gives 200.
            mainTrack!!.setZoomAndOffset(zoomProportion, if (mScrollOffset >= densityScreenWidth) mScrollOffset - densityScreenWidth else 0, animated)
        }

        // Pixel width scales with density and inversely with zoom: baseScale 1000, zoom 4, density
        // 2 gives 500.
        mLayoutWidth = baseScale / zoomProportion * density
    }

    fun setPlaySpeed(playSpeed: Float) {
        // Recomputes mLayoutWidth only when the value changes; the speed is stored in density.
        if (playSpeed != this.density) {
            this.density = playSpeed
            mLayoutWidth = baseScale / zoomProportion * density
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Stored first so the secondary track, main track and listeners below all read the new
        // offset.
        mScrollOffset = l
        StringBuilder("endXDistance: ").append(mScrollOffset).append(" mHalfScreenW: ").append(densityScreenWidth).append(" mIsCutVideo: ").append(dragging).append(" mIsPointUp: ").append(isPointUp).append(" mIsRemovingVideoTrack: ").append(mIsRemovingVideoTrack).append(" isAutoScroller(): ").append(isAnimating())
        LogUtil.debug("onScrollChanged111")

        // Restart the delayed auto scroll after a manual scroll that ended with the finger up
        if (!isAnimating() && isPointUp && !mIsRemovingVideoTrack) {
            // Removing before posting debounces the auto scroll: each scroll change pushes it
            // back, so autoScroll runs once, 10 ms after the last change, and only if the finger
            // is still up by then.
            handler.removeCallbacks(autoScrollRunnable2)
            handler.postDelayed(autoScrollRunnable2, 10L)
        }

        // A set dragging flag skips alignment for exactly one scroll change and is then cleared.
        if (!dragging)
            alignTrackScroll()
        else
            dragging = false
        if (secondaryTrack != null) {
            secondaryTrack!!.setScrollOffset(mScrollOffset)
        }

        if (mainTrack != null) {
            mainTrack!!.selectedIndex = mScrollOffset
        }

        if (mScrollerCallback != null) {
            mScrollerCallback!!.onPositionChanged(l)
        }
        if (positionListener != null) {
            // Inverse of the width formula, turning pixels into a position: offset 500, baseScale
            // 1000, zoom 4 gives 2.0.
            positionListener!!.onScrollPositionChanged((mScrollOffset / baseScale * zoomProportion))
        }

    }

}
