/*
 * Builds one track row: it inflates a layout, attaches it to the parent passed in, and uses
 * viewType to decide which children show and which calls take effect. Types 2, 3 and 4 get a
 * secondary track view. Types 3 and 4 hide the amplitude image and line, and only type 4 shows a
 * text description. Volume sets the height of a spacer above the amplitude image, either through
 * setVolume or through the real-time callback the line view gets in init. The stored translationX
 * is rescaled by setZoom, and adjustTranslation uses it as the upper bound for the image's shift.
 */
package com.jalnerel.onecut.home.view.sound

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.export.model.TimeFormatter
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackView
import com.picas.onecut.R

class SoundAmplitudeView(private val mContext: Context, viewGroup: ViewGroup, private val viewType: Int) : SoundLineView.OnRealTimeVolumeChangeListener {

    val rootView: View = LayoutInflater.from(mContext).inflate(R.layout.cc, null, false)
    @JvmField
    var amplitudeDrawable: Drawable? = null
    val amplitudeView: ImageView = rootView.findViewById(R.id.kd)
    private val amplitudeTopView: View = rootView.findViewById(R.id.kc)
    private val amplitudeLayout: LinearLayout = rootView.findViewById(R.id.kb)
    private val soundLineView: SoundLineView = rootView.findViewById(R.id.ke)
    private val timeTextView: TextView = rootView.findViewById(R.id.lp)
    /**
     * Pixel height the volume spacer spans between full and zero volume: 46dp for types 0 and 1,
     * 35dp for all others.
     */
    private val maxAmplitudeHeight: Float = when (viewType) {
        0, 1 -> {
            DensityUtils.dpToPx(mContext, 46f)
        }
        else -> {
            DensityUtils.dpToPx(mContext, 35f)
        }
    }
    private var secondaryTrackView: SecondaryTrackView? = null
    private var textDescView: AppCompatTextView? = null

    /**
     * Zoom from the previous setZoom call, starting at 30; setZoom scales positions by lastZoom
     * divided by the new zoom.
     */
    private var lastZoom = 30

    private val amplitudePadding = DensityUtils.dpToPxInt(mContext, 2)

    init {
        soundLineView.setOnRealTimeVolumeChangeListener(this)

        // All other types leave secondaryTrackView null, so every secondary-track method below
        // does nothing for them because of the safe calls.
        if (viewType == 3 || viewType == 2 || viewType == 4) {
            secondaryTrackView = rootView.findViewById(R.id.jj)
            secondaryTrackView?.visibility = View.VISIBLE
            if (viewType == 3) {
                amplitudeView.visibility = View.GONE
                soundLineView.visibility = View.GONE
            }
            if (viewType == 4) {
                textDescView = rootView.findViewById(R.id.lk)
                amplitudeView.visibility = View.GONE
                soundLineView.visibility = View.GONE
                textDescView?.visibility = View.VISIBLE
            }
        }
        secondaryTrackView?.setTrackType(viewType)

        viewGroup.addView(rootView)

        // Types 0 and 1 start as GONE and stay hidden until setViewVisible(true) is called.
        if (viewType == 0 || viewType == 1) {
            setViewVisible(false)
        }
    }

    /**
     * Baseline set by setAmplitudeTranslationX; setZoom rescales it, and adjustTranslation never
     * lets the image move further right than it.
     */
    private var translationX = 0f

    fun showTime(time: Float) {
        timeTextView.text = TimeFormatter.format(time.toLong())
    }

    fun showDefaultTime() {
        timeTextView.text = TimeFormatter.format(3)
    }

    fun setOnSecondaryViewListener(listener: SecondaryTrackView.OnSecondaryViewListener?) {
        secondaryTrackView?.setOnSecondaryViewListener(listener)
    }

    fun setOnClickSecondaryTrackListener(listener: TrackClickListener?) {
        secondaryTrackView?.setOnClickSecondaryTrackListener(listener)
    }

    fun setTextDesc(desc: String) {
        if (viewType == 4){
            textDescView?.text = desc
        }
    }

    /**
     * Outside type 4, or when the text view or its text is null, the string resource is returned.
     */
    fun getTextDesc(): String {
        return if (viewType == 4) {
            textDescView?.text?.toString()?: mContext.getString(R.string.text_desc)
        } else {
            mContext.getString(R.string.text_desc)
        }
    }

    fun setSecondaryPicture(bitmapPath: String) {
        secondaryTrackView?.setPicturePath(bitmapPath)
    }

    fun setAmplitudeTranslationX(translationX: Float) {
        this.translationX = translationX
        amplitudeView.translationX = translationX
    }

    /**
     * Example: lastZoom 30 and zoom 60 give a float ratio of 0.5, so an image x of 400 becomes 200
     * and a stored translation of 100 becomes 50. lastZoom is updated for every type, so the next
     * ratio starts from this zoom.
     */
    fun setZoom(zoom: Int) {
        if (viewType == 2 || viewType == 0) {
            amplitudeView.x = amplitudeView.x * (lastZoom.toFloat() / zoom)
            translationX = translationX * (lastZoom.toFloat() / zoom)
            soundLineView.setAudioZoomProportion(zoom)
        }
        lastZoom = zoom
    }

    /**
     * set the width of the view on amplitude
     */
    fun setAmplitudeWidth(width: Int) {
        if (viewType == 2 || viewType == 0) {
            // Only types 2 and 0 resize the image; if it has no layout params yet, new ones are
            // made with the parent's full height.
            val layoutParams = amplitudeView.layoutParams ?: ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)

            layoutParams.width = width
            amplitudeView.layoutParams = layoutParams
        }
    }

    private fun setAmplitudeHeight(height: Int) {
        // The spacer keeps its current width; the 1dp width is used only when new params have to
        // be created.
        val layoutParams = amplitudeTopView.layoutParams ?: ViewGroup.LayoutParams(DensityUtils.dpToPxInt(mContext, 1), height)

        layoutParams.height = height
        amplitudeTopView.layoutParams = layoutParams
    }

    fun setSecondaryPosition(position: Int) {
        secondaryTrackView?.setPosition(position)
    }

    fun setViewVisible(visible: Boolean) {
        if (visible) {
            rootView.visibility = View.VISIBLE
        } else {
            rootView.visibility = View.GONE
        }
    }

    fun setViewSize(width: Int, height: Int) {
        val layoutParams = rootView.layoutParams ?: ViewGroup.LayoutParams(width, height)
        layoutParams.width = width
        layoutParams.height = height
        rootView.layoutParams = layoutParams
    }

    fun setAmplitudeDrawable(bitmapDrawable: Drawable?) {
        this.amplitudeDrawable = bitmapDrawable
        amplitudeView.setImageDrawable(bitmapDrawable)
    }

    /**
     * Shifts the amplitude image left by the given amount, never past the stored translation
     */
    fun adjustTranslation(isVisibleToUser: Boolean, translationX: Float) {
        // Example with a stored translation of 100 and a current one of 80: shifting by 30 gives
        // 50, while shifting by -40 would give 120, which is capped at 100. Nothing changes while
        // not visible to the user.
        if (isVisibleToUser) {
            var amplitudeTX = amplitudeView.translationX - translationX
            if (amplitudeTX > this.translationX) {
                amplitudeTX = this.translationX
            }
            amplitudeView.translationX = amplitudeTX
        }
    }

    fun setVolume(percent: Float) {
        if (viewType == 2 || viewType == 0) {
            // Higher volume gives a shorter spacer: with a 138px maximum, percent 0.25 gives 138 *
            // 0.75 = 103.5, truncated to 103, then the 2dp padding is added.
            setAmplitudeHeight((maxAmplitudeHeight * (1 - percent)).toInt() + amplitudePadding)
            soundLineView.setVolume(percent)
        }
    }

    fun setLineAmplitudeLeft(x: Int, percent: Float) {
        if (viewType == 2 || viewType == 0) {
            soundLineView.setSoundFadeIn(x, percent)
        }
    }

    fun setLineAmplitudeRight(x: Int, percent: Float) {
        if (viewType == 2 || viewType == 0) {
            soundLineView.setSoundFadeOut(x, percent)
        }
    }

    /**
     * soundLineView calls this because init registered this view as its listener.
     */
    override fun onRealTimeVolumeChanged(volume: Float) {
        // Same height formula as setVolume, but applied whatever the viewType.
        setAmplitudeHeight((maxAmplitudeHeight * (1 - volume)).toInt() + amplitudePadding)
    }

    fun setOnChangeVolumeListener(listener: SoundLineView.OnChangeVolumeListener?) {
        soundLineView.setOnChangeVolumeListener(listener)
    }
}
