/*
 * Builds and sizes the views for secondary audio tracks. For each SecondaryTrackInformation it
 * makes an icon view in iconContainer and a SoundAmplitudeView in soundContainer, sizes both to
 * the track's pixel width, and reports the track's x and end position to positionListener. Tracks
 * come in through addOrRemoveTrack, addTrack or syncTracks; syncTracks compares two lists by uuid.
 * shrinkTrack resizes a track during a drag. The information, isNew, matchedInformation,
 * layoutParams and remainingWidth fields are scratch state that each call overwrites.
 */
package com.jalnerel.onecut.home.view.secondarytrack.layout

import android.view.ViewGroup
import android.widget.FrameLayout
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.home.view.listener.AudioTrackChangeListener
import com.jalnerel.onecut.home.view.listener.TrackChangeListener
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackIconView
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackView
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView
import com.jalnerel.onecut.home.view.sound.SoundLineView

class SecondaryTrackLayout(
    val soundContainer: FrameLayout,
    val iconContainer: FrameLayout,
    val trackListener: AudioTrackChangeListener?,
    val positionListener: TrackChangeListener?,
) {

    val app = OneCut.getInstance()

    /**
     * Icon height in pixels; resizeIcon applies it to every icon.
     */
    private val iconHeight = DensityUtils.dip2px(app, 66)

    val margin = DensityUtils.dip2px(app, 24)

    private val screenWidth = DensityUtils.getScreenSize(app).x

    /**
     * A track's width includes one margin on each side, so this is subtracted before width is
     * turned into time and is also the smallest width shrinkTrack allows.
     */
    val doubleMargin = margin * 2

    val soundHeight = DensityUtils.dip2px(app, 39)

    private var layoutParams: ViewGroup.LayoutParams? = null

    /**
     * Divisor that turns pixel width (minus both margins) into the value passed to showTime. It
     * starts at 0f and every add, shrink and sync path divides by it.
     */
    var volumeScale = 0f
    var trackOffset = 0f
    /**
     * Screen centre minus one margin. For example, on a 1080 px screen with a 72 px margin this is
     * 540 - 72 = 468. Neither this nor currentX is read by the methods here.
     */
    var initialX = screenWidth / 2f - margin
    var currentX = initialX

    /**
     * Listener fields are handed to icon and sound views only when those views are created, so a
     * listener set later does not reach tracks that already exist.
     */
    @JvmField var onClickTextListener: TrackClickListener? = null
    fun setOnClickTextListener(listener: TrackClickListener?) {
        onClickTextListener = listener
    }

    @JvmField var onTextViewListener: SecondaryTrackView.OnSecondaryViewListener? = null
    fun setOnTextViewListener(listener: SecondaryTrackView.OnSecondaryViewListener?) {
        onTextViewListener = listener
    }

    @JvmField var onChangeVolumeListener: SoundLineView.OnChangeVolumeListener? = null
    fun setOnChangeVolumeListener(listener: SoundLineView.OnChangeVolumeListener?) {
        onChangeVolumeListener = listener
    }

    private var remainingWidth = 0f

    /**
     * If the icon has no layout params, nothing happens. The add paths call this after
     * iconContainer.addView, which gives the view default params, so the width and height take
     * effect there.
     */
    fun resizeIcon(iconView: SecondaryTrackIconView, width: Int) {
        layoutParams = iconView.layoutParams
        if (layoutParams != null) {
            layoutParams!!.width = width
            layoutParams!!.height = iconHeight
            iconView.layoutParams = layoutParams
        }
    }

    /**
     * A positive secondaryDragX shrinks the track and a negative one grows it. For example, width
     * 600 and drag 50 give 550; with doubleMargin 144 the time shown is (550 - 144) / volumeScale.
     */
    fun shrinkTrack(information: SecondaryTrackInformation, position: Int, secondaryDragX: Float) {
        remainingWidth = information.secondaryTrackWidth - secondaryDragX
        // A drag that would leave less than both margins is ignored completely, so the stored
        // width never changes in that case.
        if (remainingWidth < (margin * 2)) return
        information.secondaryTrackWidth = remainingWidth
        information.soundManager.showTime((remainingWidth - doubleMargin) / volumeScale)
        information.soundManager.setViewSize(remainingWidth.toInt(), soundHeight)
        resizeIcon(information.secondaryTrackIconView, remainingWidth.toInt())
        // Track đầu tiên: cập nhật lại toạ độ x
        if (position == 0) {
            // For the first track, the left edge moves by the drag amount, so the width comes off
            // the left side.
            positionListener?.onTrackXChanged(information, information.soundManager.rootView.x + secondaryDragX)
        }
        // Cập nhật vị trí kết thúc của track
        positionListener?.apply {
            // The end position is the sound view's x plus the new width, truncated to Int.
            updateTrackWidth((information.soundManager.rootView.x + remainingWidth).toInt())
        }
    }

    /**
     * Holds the track being added during syncTracks.
     */
    private lateinit var information: SecondaryTrackInformation

    /**
     * Set to true for each candidate and cleared when its uuid is found in the other list.
     */
    private var isNew = false

    /**
     * When add is true, the track is appended at index secondaryList.size, which becomes its
     * position. The sound view is built with 4 as its third argument, not the track type. When add
     * is false, the track leaves the list and both containers, but later tracks keep their
     * position values and positionListener is not called.
     */
    fun addOrRemoveTrack(information: SecondaryTrackInformation, secondaryList: ArrayList<SecondaryTrackInformation>, add: Boolean) {
        if (add) {
            val iconView = SecondaryTrackIconView(app, secondaryList.size, information.trackType, onClickTextListener)
            iconView.setSecondaryTrackIconPath(information.path)
            information.secondaryTrackIconView = iconView
            iconContainer.addView(iconView)
            information.soundManager = SoundAmplitudeView(app, soundContainer, 4).apply {
                setOnChangeVolumeListener(onChangeVolumeListener)
                showTime((information.secondaryTrackWidth - doubleMargin) / volumeScale)
                setOnSecondaryViewListener(onTextViewListener)
                setSecondaryPosition(secondaryList.size)
                setTextDesc(information.path)
            }
            information.position = secondaryList.size
            information.soundManager.setOnClickSecondaryTrackListener(onClickTextListener)
            // The track is put in the list before its views are sized and reported.
            secondaryList.add(information)
            resizeIcon(iconView, information.secondaryTrackWidth.toInt())
            information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), soundHeight)
            // Reports the x stored in the track's own information, not this class's currentX.
            positionListener?.onTrackXChanged(information, information.currentX)
            positionListener?.updateTrackWidth((information.currentX + information.secondaryTrackWidth).toInt())
            // New tracks start with the sound view hidden and the icon unselected.
            information.soundManager.setViewVisible(false)
            information.secondaryTrackIconView.setSelect(false)
        } else {
            secondaryList.remove(information)
            iconContainer.removeView(information.secondaryTrackIconView)
            soundContainer.removeView(information.soundManager.rootView)
        }
    }

    /**
     * Builds the same views as the add branch, but at a position the caller gives and with the
     * track's own type. The track is not put in any list; the caller does that.
     */
    fun addTrack(information: SecondaryTrackInformation, position: Int) {
        val iconView = SecondaryTrackIconView(app, position, information.trackType, onClickTextListener)
        iconView.setSecondaryTrackIconPath(information.path)
        information.secondaryTrackIconView = iconView
        iconContainer.addView(iconView)
        information.soundManager = SoundAmplitudeView(app, soundContainer, information.trackType).apply {
            setOnChangeVolumeListener(onChangeVolumeListener)
            setOnSecondaryViewListener(onTextViewListener)
            setSecondaryPosition(position)
            showTime((information.secondaryTrackWidth - doubleMargin) / volumeScale)
            setTextDesc(information.path)
        }
        information.position = position
        information.soundManager.setOnClickSecondaryTrackListener(onClickTextListener)
        resizeIcon(iconView, information.secondaryTrackWidth.toInt())
        information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), soundHeight)
        positionListener?.onTrackXChanged(information, information.currentX)
        positionListener?.updateTrackWidth((information.currentX + information.secondaryTrackWidth).toInt())
        information.soundManager.setViewVisible(false)
        information.secondaryTrackIconView.setSelect(false)
    }

    private var matchedInformation: SecondaryTrackInformation? = null

    /**
     * Only the list sizes decide what happens. If the new list is longer, the first new uuid is
     * appended; if shorter, the first missing one is removed; if equal, nothing happens. Then the
     * track matching uuid takes its width from the new list. For example, with old [A,B], new
     * [A,B,C] and uuid B, C is added at position 2 and B is resized.
     */
    fun syncTracks(uuid: String, secondaryList: ArrayList<SecondaryTrackInformation>, newSecondaryList: ArrayList<SecondaryTrackInformation>) {
        if (newSecondaryList.size > secondaryList.size) {
            for (i in newSecondaryList.indices) {
                isNew = true
                // return@forEach only skips to the next element and does not stop the scan. isNew
                // stays false because nothing later sets it back to true.
                secondaryList.forEach { info ->
                    if (newSecondaryList[i].uuid == info.uuid) {
                        isNew = false
                        return@forEach
                    }
                }
                if (!isNew) continue
                // The object from the new list is itself put in the old list, so both lists share
                // it.
                information = newSecondaryList[i]
                information.position = secondaryList.size
                val iconView = SecondaryTrackIconView(app, information.position, information.trackType,onClickTextListener)
                iconView.setSecondaryTrackIconPath(information.path)
                information.secondaryTrackIconView = iconView
                iconContainer.addView(iconView)
                information.soundManager = SoundAmplitudeView(app, soundContainer, 4).apply {
                    setOnChangeVolumeListener(onChangeVolumeListener)
                    showTime((information.secondaryTrackWidth - doubleMargin) / volumeScale)
                    setOnSecondaryViewListener(onTextViewListener)
                    setSecondaryPosition(information.position)
                    setTextDesc(information.path)
                }
                information.soundManager.setOnClickSecondaryTrackListener(onClickTextListener)
                secondaryList.add(information)
                resizeIcon(iconView, information.secondaryTrackWidth.toInt())
                information.soundManager.setViewSize(information.secondaryTrackWidth.toInt(), soundHeight)
                positionListener?.onTrackXChanged(information, information.currentX)
                positionListener?.updateTrackWidth((information.currentX + information.secondaryTrackWidth).toInt())
                information.soundManager.setViewVisible(false)
                information.secondaryTrackIconView.setSelect(false)
                // Stops after one addition, so a second new track is picked up only by a later
                // call.
                break
            }
            matchedInformation = null
            // Finds the new copy of the track whose width may have changed. If it is absent, the
            // width step is skipped.
            for (newInfo in newSecondaryList) { if (uuid == newInfo.uuid) { matchedInformation = newInfo; break } }
            if (matchedInformation == null) return
            secondaryList.forEach { info ->
                if (uuid == info.uuid) {
                    // If the track just added is the uuid target, info and matchedInformation are
                    // the same object; the width copy changes nothing, but the views are still
                    // refreshed.
                    info.secondaryTrackWidth = matchedInformation!!.secondaryTrackWidth
                    info.soundManager.showTime((info.secondaryTrackWidth - doubleMargin) / volumeScale)
                    info.soundManager.setViewSize(matchedInformation!!.secondaryTrackWidth.toInt(), soundHeight)
                    resizeIcon(info.secondaryTrackIconView, matchedInformation!!.secondaryTrackWidth.toInt())
                    // The end position uses the x from the new list's entry.
                    positionListener?.updateTrackWidth((matchedInformation!!.currentX + matchedInformation!!.secondaryTrackWidth).toInt())
                    // This is a non-local return from the inline forEach, so it leaves syncTracks.
                    return
                }
            }
        } else if (newSecondaryList.size < secondaryList.size) {
            for (i in secondaryList.indices) {
                isNew = true
                newSecondaryList.forEach { secondaryInformation ->
                    if (secondaryList[i].uuid == secondaryInformation.uuid) {
                        isNew = false
                        return@forEach
                    }
                }

                if (!isNew) continue
                iconContainer.removeView(secondaryList[i].secondaryTrackIconView)
                soundContainer.removeView(secondaryList[i].soundManager.rootView)
                // The listener gets the index before the list is changed.
                positionListener?.onTrackDeleted(i)
                secondaryList.remove(secondaryList[i])
                // Later tracks shift down by one. For example, removing index 1 from positions
                // [0,1,2,3] gives the old 2 and 3 positions 1 and 2, in the data, the sound view
                // and the icon.
                for (j in i until secondaryList.size) {
                    secondaryList[j].position = secondaryList[j].position - 1
                    secondaryList[j].soundManager.setSecondaryPosition(secondaryList[j].position)
                    secondaryList[j].secondaryTrackIconView.position = secondaryList[j].position
                }
                // The list has just been changed under the index loop, so the scan stops; at most
                // one track is removed per call.
                break
            }
            matchedInformation = null
            for (newInfo in newSecondaryList) { if (uuid == newInfo.uuid) { matchedInformation = newInfo; break } }
            if (matchedInformation == null) return
            // The same width copy as in the growing branch, run after the removal.
            secondaryList.forEach { info ->
                if (uuid == info.uuid) {
                    info.secondaryTrackWidth = matchedInformation!!.secondaryTrackWidth
                    info.soundManager.showTime((info.secondaryTrackWidth - doubleMargin) / volumeScale)
                    info.soundManager.setViewSize(matchedInformation!!.secondaryTrackWidth.toInt(), soundHeight)
                    resizeIcon(info.secondaryTrackIconView, matchedInformation!!.secondaryTrackWidth.toInt())
                    positionListener?.updateTrackWidth((matchedInformation!!.currentX + matchedInformation!!.secondaryTrackWidth).toInt())
                    return
                }
            }
        }
    }
}
