package com.jalnerel.onecut.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.home.view.information.TotalInformation
import com.jalnerel.onecut.home.view.listener.EditScrollCallback
import com.jalnerel.onecut.home.view.listener.TrackClickListener
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.secondarytrack.SecondaryTrackManager
import com.jalnerel.onecut.home.view.secondarytrack.view.SecondaryTrackIconView
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView
import kotlin.math.roundToInt

/**
 * A horizontal scroller hosting the main track and the secondary tracks. It implements their
 * listener and host interfaces and applies track events to the secondary track manager.
 */
class CustomEditScroller : HorizontalScrollView, View.OnTouchListener, TrackClickListener,
    EditScrollCallback, MainTrackView.TrackHost, SecondaryTrackManager.SecondaryTrackListener {

    /**
     * Receives an index whenever the reported position changes.
     */
    interface PositionListener {
        fun onPositionChanged(index: Int)
    }

    /**
     * flag starts false and index starts at -1, i.e. no index has been recorded yet.
     */
    class IndexHolder {
        @JvmField
        var flag = false

        @JvmField
        var index = -1
    }

    companion object

    // 获取主轨道
    private lateinit var mainTrack: MainTrackView

    // 获取辅助轨道管理者
    private var secondaryTrack: SecondaryTrackManager? = null

    // 最后一个光标移动距离
    private var endDistance = 0
    private var mX = 0
    private var intactTime = 0f

    private var pixelsPerSecond = 0

    // 最后一个缓存起始X位置
    private val lastCacheX = 0

    // 原始长度
    private val initialWidth = 0

    // 是否在触摸屏幕
    private var isTouch = false

    private var hoverIndex = -1

    // 记录上一次触摸事件的x坐标
    private var mDownX = 0

    // 启动
    private var mStartX = "0"

    // 当前最大播放时间
    private var mCurrentMaxTime = 0f

    // 当前进度总时间
    private var mCurrentTotalTime = 0

    // 当前的播放时间
    private var currentPlayTime = 0f

    // 是否显示光标
    private var showCutWindow = false

    // 是否剪辑中,当剪辑完成后重置
    private var cutting = false

    // 当前滑动停止状态
    private var currentState = 0

    // 设置全屏宽高
    private var fullWidth = 0

    // 是否完全展示
    private var isFullyVisible = false

    // 初始距离
    private var originalX = 0

    private var scrollOffset = 0

    /**
     * Density is read on first use, after the view has its resources.
     */
    private val density by lazy { resources.displayMetrics.density }

    // 关于主轨道
    private var mainTrackWidth = 0f

    // 缓存 mX
    private var cacheX = 0

    private var mPositionListener: PositionListener? = null

    fun setPositionListener(l: PositionListener?) {
        mPositionListener = l
    }


    /**
     * Despite its name, this scrolls back to x = 0. It also clears the scroll offset, the cached x
     * and the last down x, so the next drag is measured from zero.
     */
    fun scrollToMiddle() {
        isFullyVisible = false

        // 恢复至初始位置
        scrollX = 0

        scrollOffset = 0

        cacheX = 0

        mDownX = 0
    }

    // 获取开始播放时间
    fun getStartPlayTime(): String {
        // mainTrack is lateinit, so reading it before it is assigned throws instead of taking the
        // "00:00" branch. The play time in seconds is converted to milliseconds for formatting.
        return if (mainTrack != null) {
            mainTrack.getFormatCurrentPlayTime((currentPlayTime * 1000).toLong())
        } else "00:00"
    }

    // 获取结束播放时间
    val endPlayTime: String
        get() = mainTrack.getFormatCurrentPlayTime((mCurrentTotalTime * 1000).toLong())

    /**
     * This is the pixel width of 15 seconds plus 7.5 dp of padding. While pixelsPerSecond is still
     * 0, only the padding is returned.
     */
    private val maxDisplayLengthPx: Int
        get() {
            // For example, at density 3, 7.5 × 3 = 22.5 rounds to 23. With 100 px/s the result is
            // 1523.
            val pd = (15 * 0.5f * density).roundToInt()
            return pixelsPerSecond * 15 + pd
        }

    // 获取当前进度条播放时间
    fun getCurrentTime(currentX: Int): String {
        // The time comes from the main track's mapping of x and is clamped below to the current
        // total.
        var time = 0
        if (mainTrack != null) {
            time = mainTrack.getCurrentTime(currentX)
        }
        // Positions past the end of the content report the total time rather than a larger value.
        if (time > mCurrentTotalTime) {
            time = mCurrentTotalTime
        }
        return mainTrack.getFormatCurrentPlayTime(time.toLong())
    }

    /**
     * Generates both the (Context) and (Context, AttributeSet) constructors, so the view can be
     * built in code or inflated from layout XML.
     */
    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet? = null) :
            super(context, attrs)

    /**
     * 通过UUID控制对应变化事件去刷新辅助轨道
     */
    fun handleTrackEvent(uuid: String?, changeType: Int, information: TotalInformation) {
        // Without a secondary track manager every event is ignored.
        val manager = secondaryTrack ?: return
        // Inside this block, unqualified names such as mSecondaryTrackInformations and the
        // controllers resolve on the manager.
        with(manager) {
            when (changeType) {

                // 更新相关
                4, 38, 51 -> {
                    // Events without a uuid are ignored in every branch except the full reload.
                    if (!uuid.isNullOrEmpty()) {
                        val sorceInformations = information.secondaryTrackInformations
                        // Source and local entries are paired by index, which only holds when both
                        // lists have the same length and order. On a size mismatch no entry is
                        // updated, but the tracks are still re-laid out below.
                        if (sorceInformations.size == mSecondaryTrackInformations.size) {
                            for (index in sorceInformations.indices) {
                                if (uuid == sorceInformations[index].uuid) {
                                    val entry = mSecondaryTrackInformations[index]
                                    val sourceInformation = sorceInformations[index]
                                    when (sourceInformation.trackType) {
                                        3 -> {
                                            val soundAmplitudeView = entry.soundManager
                                            // 更新宽度和渲染
                                            entry.secondaryTrackWidth = sourceInformation.secondaryTrackWidth
                                            // The shown duration is (width − minWidth) /
                                            // pixelsPerSecond. For example, width 460, minWidth 60
                                            // and 100 px/s give 4.
                                            soundAmplitudeView.showTime((entry.secondaryTrackWidth - mPictureController.minWidth) / mPictureController.pixelsPerSecond)
                                            soundAmplitudeView.setViewSize(sourceInformation.secondaryTrackWidth.toInt(), mPictureController.soundHeight)
                                            mPictureController.setIconWidth(entry.secondaryTrackIconView, sourceInformation.secondaryTrackWidth.toInt())
                                            if (mPictureController.moveListener != null) {
                                                mPictureController.moveListener!!.onTrackXChanged(entry, sourceInformation.currentX)
                                            }
                                            if (mPictureController.moveListener != null) {
                                                mPictureController.moveListener!!.updateLayoutWidth((sourceInformation.currentX + sourceInformation
                                                        .secondaryTrackWidth).toInt())
                                            }
                                        }

                                        2 -> {
                                            val audioAmplitudeView = entry.soundManager
                                            // 更新宽度和渲染
                                            entry.secondaryTrackWidth = sourceInformation.secondaryTrackWidth
                                            audioAmplitudeView.showTime((entry.secondaryTrackWidth - mAudioController.minWidth) / mAudioController.pixelsPerSecond)
                                            entry.fadeOutTime = sourceInformation.fadeOutTime
                                            entry.fadeOutType = sourceInformation.fadeOutType
                                            entry.fadeInType = sourceInformation.fadeInType
                                            entry.fadeInTime = sourceInformation.fadeInTime
                                            audioAmplitudeView.setLineAmplitudeLeft(entry.fadeInType, entry.fadeInTime)
                                            audioAmplitudeView.setLineAmplitudeRight(entry.fadeOutType, entry.fadeOutTime)
                                            audioAmplitudeView.setViewSize(sourceInformation.secondaryTrackWidth.toInt(), mAudioController.soundHeight)
                                            mAudioController.setIconWidth(entry.secondaryTrackIconView, sourceInformation.secondaryTrackWidth.toInt())
                                            if (mAudioController.moveListener != null) {
                                                mAudioController.moveListener!!.onTrackXChanged(entry, sourceInformation.currentX)
                                            }
                                            if (mAudioController.moveListener != null) {
                                                mAudioController.moveListener!!.updateLayoutWidth((sourceInformation.currentX + sourceInformation
                                                        .secondaryTrackWidth).toInt())
                                            }
                                            // The old offset is compared before it is overwritten,
                                            // and only the difference is applied to the waveform.
                                            // For example, 30 → 50 shifts it by 20, and an
                                            // unchanged value shifts nothing.
                                            if (entry.cutFrontDistance != sourceInformation.cutFrontDistance) {
                                                audioAmplitudeView.adjustTranslation(true, sourceInformation.cutFrontDistance - entry.cutFrontDistance)
                                            }
                                            entry.cutFrontDistance = sourceInformation.cutFrontDistance
                                        }

                                        4 -> {
                                            val textAmplitudeView = entry.soundManager
                                            // 更新宽度和渲染
                                            entry.secondaryTrackWidth = sourceInformation.secondaryTrackWidth
                                            // Text tracks derive their duration from doubleMargin
                                            // and volumeScale instead of minWidth and
                                            // pixelsPerSecond. For example, width 340,
                                            // doubleMargin 40 and volumeScale 100 give 3.
                                            textAmplitudeView.showTime((entry.secondaryTrackWidth - mTextController.doubleMargin) / mTextController.volumeScale)
                                            textAmplitudeView.setViewSize(sourceInformation.secondaryTrackWidth.toInt(), mTextController.soundHeight)
                                            mTextController.resizeIcon(entry.secondaryTrackIconView, sourceInformation.secondaryTrackWidth.toInt())
                                            if (mTextController.positionListener != null) {
                                                mTextController.positionListener!!.onTrackXChanged(entry, sourceInformation.currentX)
                                            }
                                            if (mTextController.positionListener != null) {
                                                mTextController.positionListener!!.updateLayoutWidth((sourceInformation.currentX + sourceInformation
                                                        .secondaryTrackWidth).toInt())
                                            }
                                        }
                                        else -> {}
                                    }
                                    // Listeners are notified of the position only after the width,
                                    // icon and layout callbacks for that entry.
                                    notifyTrackPosition(index)
                                    break
                                }
                            }
                        }
                        // This runs even when no uuid matched or the sizes differed.
                        relayoutTracks()
                    }
                }

                // Add or remove is chosen by comparing list sizes. With equal sizes no track
                // changes and only the relayout runs.
                7, 9, 20, 39, 40, 48, 52, 53, 55 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val sorceInformations = information.secondaryTrackInformations
                        if (sorceInformations.size > mSecondaryTrackInformations.size) {
                            // 需要添加轨道
                            if (mSecondaryTrackInformations.isEmpty()) {
                                // The "tracks available" callback fires only on the transition
                                // from empty to one track, before the track is added.
                                mEditScrollCallback?.onTracksAvailable(true)
                            }
                            // Only the source entry whose uuid matches is added. Other new source
                            // entries are ignored for this event.
                            for (sourceInformation in sorceInformations) {
                                if (uuid == sourceInformation.uuid) {
                                    when (sourceInformation.trackType) {
                                        4 -> mTextController.addOrRemoveTrack(sourceInformation, mSecondaryTrackInformations, true)

                                        2 -> mAudioController.updateTrackList(sourceInformation, mSecondaryTrackInformations, true)

                                        3 -> mPictureController.updateTrackList(sourceInformation, mSecondaryTrackInformations, true)
                                        else -> {}
                                    }
                                    break
                                }
                            }
                        } else if (sorceInformations.size < mSecondaryTrackInformations.size) {
                            // 需要删除轨道

                            for (index in mSecondaryTrackInformations.indices) {
                                if (uuid == mSecondaryTrackInformations[index].uuid) {
                                    // Deselect before removing, so the selection never points at a
                                    // removed or shifted slot.
                                    if (currentSelectPosition == index) {
                                        deselectTrack()
                                    }
                                    when (mSecondaryTrackInformations[index].trackType) {
                                        4 -> mTextController.addOrRemoveTrack(mSecondaryTrackInformations[index], mSecondaryTrackInformations, false)

                                        2 -> mAudioController.updateTrackList(mSecondaryTrackInformations[index], mSecondaryTrackInformations, false)

                                        3 -> mPictureController.updateTrackList(mSecondaryTrackInformations[index], mSecondaryTrackInformations, false)
                                        else -> {}
                                    }
                                    // When the last track is removed, listeners are told that no
                                    // tracks remain.
                                    if (mSecondaryTrackInformations.isEmpty()) {
                                        mEditScrollCallback?.onTracksAvailable(false)
                                    }
                                    // The loop ranges over indices taken before the list was
                                    // mutated. Continuing after a removal could read past the new
                                    // end, so exactly one track is removed per event.
                                    break
                                }
                            }
                        }
                        relayoutTracks()
                    }
                }

                18, 41, 54 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val sorceInformations = information.secondaryTrackInformations
                        for (index in mSecondaryTrackInformations.indices) {
                            if (uuid == mSecondaryTrackInformations[index].uuid) {
                                when (mSecondaryTrackInformations[index].trackType) {
                                    4 -> mTextController.syncTracks(uuid, mSecondaryTrackInformations, sorceInformations)

                                    2 -> {
                                        // When this event arrives, a source list longer than the
                                        // local one means exactly one new audio track is added. A
                                        // shorter source list means exactly one is removed. With
                                        // equal sizes nothing in this branch runs.
                                        if (sorceInformations.size > mSecondaryTrackInformations.size) {
                                            var j: Int
                                            j = 0
                                            while (j < sorceInformations.size) {
                                                // selected is reused as a "not found locally" flag.
                                                // It is reset for every source entry, and the first
                                                // entry with no uuid match locally is the one added.
                                                mAudioController.selected = true
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (sorceInformations[j].uuid == information1.uuid) {
                                                        mAudioController.selected = false
                                                        break
                                                    }
                                                }
                                                if (mAudioController.selected) {
                                                    mAudioController.mInformation = sorceInformations[j]
                                                    // The new track's position is the current list size,
                                                    // i.e. the slot it is appended to. It is set before
                                                    // the icon and amplitude view are built, because
                                                    // both take the position.
                                                    mAudioController.mInformation.position = mSecondaryTrackInformations.size
                                                    val iconView = SecondaryTrackIconView(mAudioController.app, mAudioController.mInformation.position, mAudioController.mInformation.trackType, mAudioController.clickAudioListener)
                                                    mAudioController.mInformation.secondaryTrackIconView = iconView
                                                    mAudioController.iconContainer.addView(iconView)
                                                    mAudioController.mInformation.soundManager = SoundAmplitudeView(mAudioController.app, mAudioController.soundParent, 2)
                                                    mAudioController.mInformation.soundManager.setOnChangeVolumeListener(mAudioController.volumeListener)
                                                    mAudioController.mInformation.soundManager.showTime((mAudioController.mInformation.secondaryTrackWidth - mAudioController.minWidth) / mAudioController.pixelsPerSecond)
                                                    mAudioController.mInformation.soundManager.setOnSecondaryViewListener(mAudioController.audioViewListener)
                                                    mAudioController.mInformation.soundManager.setSecondaryPosition(mAudioController.mInformation.position)
                                                    // The waveform width covers the full source length.
                                                    // For example, intactTime 12.5 s at 100 px/s gives
                                                    // 1250 px.
                                                    mAudioController.mInformation.soundManager.setAmplitudeWidth((mAudioController.mInformation.intactTime * mAudioController.pixelsPerSecond).toInt())
                                                    mAudioController.mInformation.soundManager.setAmplitudeTranslationX(mAudioController.mInformation.mAmplitudeDefaultX)
                                                    mAudioController.mInformation.soundManager.adjustTranslation(true, mAudioController.mInformation.cutFrontDistance)
                                                    mAudioController.mInformation.soundManager.setOnClickSecondaryTrackListener(mAudioController.clickAudioListener)
                                                    mAudioController.mInformation.soundManager.setVolume2(mAudioController.mInformation.volume)
                                                    mAudioController.mInformation.soundManager.setLineAmplitudeLeft(mAudioController.mInformation.fadeInType, mAudioController.mInformation.fadeInTime)
                                                    mAudioController.mInformation.soundManager.setLineAmplitudeRight(mAudioController.mInformation.fadeOutType, mAudioController.mInformation.fadeOutTime)
                                                    mSecondaryTrackInformations.add(mAudioController.mInformation)
                                                    mAudioController.setIconWidth(iconView, mAudioController.mInformation.secondaryTrackWidth.toInt())
                                                    mAudioController.mInformation.soundManager.setViewSize(mAudioController.mInformation.secondaryTrackWidth.toInt(), mAudioController.soundHeight)

                                                    // 回调出去
                                                    if (mAudioController.moveListener != null) {
                                                        mAudioController.moveListener!!.onTrackXChanged(mAudioController.mInformation, mAudioController.mInformation.currentX)
                                                    }
                                                    if (mAudioController.moveListener != null) {
                                                        mAudioController.moveListener!!.updateLayoutWidth((mAudioController.mInformation.currentX + mAudioController.mInformation
                                                                .secondaryTrackWidth).toInt())
                                                    }
                                                    // The waveform request width is the default width
                                                    // minus minWidth, capped at maxAudioLength. For
                                                    // example, 2060 − 60 = 2000, which is capped to 1500
                                                    // when the limit is 1500.
                                                    var secondaryTrackWidth = (mAudioController.mInformation.defaultSecondaryTrackWidth - mAudioController.minWidth).toInt()
                                                    if (secondaryTrackWidth > mAudioController.maxAudioLength) {
                                                        secondaryTrackWidth = mAudioController.maxAudioLength
                                                    }
                                                    if (mAudioController.audioLoader != null) {
                                                        // The waveform is drawn 4 dp shorter than the track
                                                        // height. The request goes out only when a loader is
                                                        // set; otherwise the view keeps no waveform.
                                                        mAudioController.audioLoader!!.generateWaveform(mAudioController.mInformation.path, secondaryTrackWidth, mAudioController.soundHeight - DensityUtils.dp2px(mAudioController.app, 4),
                                                                mAudioController.mInformation.uuid, false)
                                                    }
                                                    // A track added this way starts hidden and
                                                    // unselected, so it does not take over the current
                                                    // selection.
                                                    mAudioController.mInformation.soundManager.setViewVisible(false)
                                                    mAudioController.mInformation.secondaryTrackIconView.setSelect(false)
                                                    break
                                                }
                                                j++
                                            }
                                            // The pending entry is cleared first so that a match
                                            // from an earlier event cannot be applied when the
                                            // uuid is absent from the source list.
                                            mAudioController.pendingInformation = null
                                            for (information1 in sorceInformations) {
                                                if (uuid == information1.uuid) {
                                                    mAudioController.pendingInformation = information1
                                                    break
                                                }
                                            }
                                            if (mAudioController.pendingInformation != null) {
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (uuid == information1.uuid) {
                                                        // After the add or remove, the track named by uuid
                                                        // takes its width, default width and both fades from
                                                        // the source. The layout width then becomes its
                                                        // currentX plus its width.
                                                        information1.secondaryTrackWidth = mAudioController.pendingInformation!!.secondaryTrackWidth
                                                        information1.defaultSecondaryTrackWidth = mAudioController.pendingInformation!!.defaultSecondaryTrackWidth
                                                        information1.fadeOutTime = mAudioController.pendingInformation!!.fadeOutTime
                                                        information1.fadeOutType = mAudioController.pendingInformation!!.fadeOutType
                                                        information1.fadeInTime = mAudioController.pendingInformation!!.fadeInTime
                                                        information1.fadeInType = mAudioController.pendingInformation!!.fadeInType
                                                        information1.soundManager.showTime((information1.secondaryTrackWidth - mAudioController.minWidth) / mAudioController.pixelsPerSecond)
                                                        information1.soundManager.setLineAmplitudeRight(information1.fadeOutType, information1.fadeOutTime)
                                                        information1.soundManager.setLineAmplitudeLeft(information1.fadeInType, information1.fadeInTime)
                                                        information1.soundManager.setViewSize(mAudioController.pendingInformation!!.secondaryTrackWidth.toInt(), mAudioController.soundHeight)
                                                        mAudioController.setIconWidth(information1.secondaryTrackIconView, mAudioController.pendingInformation!!.secondaryTrackWidth.toInt())
                                                        if (mAudioController.moveListener != null) {
                                                            mAudioController.moveListener!!.updateLayoutWidth((mAudioController.pendingInformation!!.currentX + mAudioController.pendingInformation!!
                                                                    .secondaryTrackWidth).toInt())
                                                        }
                                                        break
                                                    }
                                                }
                                            }
                                        } else if (sorceInformations.size < mSecondaryTrackInformations.size) {
                                            var j: Int
                                            j = 0
                                            while (j < mSecondaryTrackInformations.size) {
                                                mAudioController.selected = true
                                                for (information1 in sorceInformations) {
                                                    if (mSecondaryTrackInformations[j].uuid == information1.uuid) {
                                                        mAudioController.selected = false
                                                        break
                                                    }
                                                }
                                                if (mAudioController.selected) {
                                                    mAudioController.iconContainer.removeView(mSecondaryTrackInformations[j].secondaryTrackIconView)
                                                    mAudioController.soundParent.removeView(mSecondaryTrackInformations[j].soundManager.rootView)

                                                    // 回调出去
                                                    if (mAudioController.moveListener != null) {
                                                        // onTrackDeleted gets the index before removal, so
                                                        // listeners see the slot the track occupied.
                                                        mAudioController.moveListener!!.onTrackDeleted(j)
                                                    }
                                                    // onTrackDeleted(j) is called before the entry
                                                    // leaves the list, so j still names the removed
                                                    // track. After the removal every later entry has
                                                    // shifted down one slot, so the loop below starts at
                                                    // j and decrements each stored position to match.
                                                    // For example, removing slot 1 from positions
                                                    // 0,1,2,3 leaves 0,2,3, which are renumbered to
                                                    // 0,1,2.
                                                    mSecondaryTrackInformations.remove(mSecondaryTrackInformations[j])
                                                    // 重新设置后续轨道的位置
                                                    for (i in j until mSecondaryTrackInformations.size) {
                                                        mSecondaryTrackInformations[i].position = mSecondaryTrackInformations[i].position - 1
                                                        mSecondaryTrackInformations[i].soundManager.setSecondaryPosition(mSecondaryTrackInformations[i].position)
                                                        mSecondaryTrackInformations[i].secondaryTrackIconView.setPosition(mSecondaryTrackInformations[i].position)
                                                    }
                                                    break
                                                }
                                                j++
                                            }
                                            mAudioController.pendingInformation = null
                                            for (information1 in sorceInformations) {
                                                // Same as the add path: the pending entry is cleared
                                                // before the lookup, so a missing uuid leaves
                                                // nothing to apply.
                                                if (uuid == information1.uuid) {
                                                    mAudioController.pendingInformation = information1
                                                    break
                                                }
                                            }
                                            if (mAudioController.pendingInformation != null) {
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (uuid == information1.uuid) {
                                                        information1.secondaryTrackWidth = mAudioController.pendingInformation!!.secondaryTrackWidth
                                                        information1.defaultSecondaryTrackWidth = mAudioController.pendingInformation!!.defaultSecondaryTrackWidth
                                                        information1.fadeOutTime = mAudioController.pendingInformation!!.fadeOutTime
                                                        information1.fadeOutType = mAudioController.pendingInformation!!.fadeOutType
                                                        information1.fadeInTime = mAudioController.pendingInformation!!.fadeInTime
                                                        information1.fadeInType = mAudioController.pendingInformation!!.fadeInType
                                                        information1.soundManager.showTime((information1.secondaryTrackWidth - mAudioController.minWidth) / mAudioController.pixelsPerSecond)
                                                        information1.soundManager.setLineAmplitudeRight(information1.fadeOutType, information1.fadeOutTime)
                                                        information1.soundManager.setLineAmplitudeLeft(information1.fadeInType, information1.fadeInTime)
                                                        information1.soundManager.setViewSize(mAudioController.pendingInformation!!.secondaryTrackWidth.toInt(), mAudioController.soundHeight)
                                                        mAudioController.setIconWidth(information1.secondaryTrackIconView, mAudioController.pendingInformation!!.secondaryTrackWidth.toInt())
                                                        if (mAudioController.moveListener != null) {
                                                            mAudioController.moveListener!!.updateLayoutWidth((mAudioController.pendingInformation!!.currentX + mAudioController.pendingInformation!!
                                                                    .secondaryTrackWidth).toInt())
                                                        }
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    3 -> {
                                        if (sorceInformations.size > mSecondaryTrackInformations.size) {
                                            var j: Int
                                            j = 0
                                            while (j < sorceInformations.size) {
                                                mPictureController.selected = true
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (sorceInformations[j].uuid == information1.uuid) {
                                                        mPictureController.selected = false
                                                        break
                                                    }
                                                }
                                                if (mPictureController.selected) {
                                                    mPictureController.mInformation = sorceInformations[j]
                                                    mPictureController.mInformation.position = mSecondaryTrackInformations.size
                                                    val iconView = SecondaryTrackIconView(mPictureController.app, mPictureController.mInformation.position, mPictureController.mInformation.trackType, mPictureController.clickPictureListener)
                                                    // The picture path is set on the icon before it is
                                                    // added to the container.
                                                    iconView.setSecondaryTrackIconPath(mPictureController.mInformation
                                                            .path)
                                                    mPictureController.mInformation.secondaryTrackIconView = iconView
                                                    mPictureController.iconContainer.addView(iconView)
                                                    mPictureController.mInformation.soundManager = SoundAmplitudeView(mPictureController.app, mPictureController.soundParent, 3)
                                                    mPictureController.mInformation.soundManager.setOnChangeVolumeListener(mPictureController.volumeListener)
                                                    mPictureController.mInformation.soundManager.showTime((mPictureController.mInformation.secondaryTrackWidth - mPictureController.minWidth) / mPictureController.pixelsPerSecond)
                                                    mPictureController.mInformation.soundManager.setOnSecondaryViewListener(mPictureController.pictureViewListener)
                                                    mPictureController.mInformation.soundManager.setSecondaryPosition(mPictureController.mInformation.position)
                                                    mPictureController.mInformation.soundManager.setSecondaryPicture(mPictureController.mInformation.path)
                                                    mPictureController.mInformation.soundManager.setOnClickSecondaryTrackListener(mPictureController.clickPictureListener)
                                                    // 添加到集合中
                                                    mSecondaryTrackInformations.add(mPictureController.mInformation)
                                                    mPictureController.setIconWidth(iconView, mPictureController.mInformation.secondaryTrackWidth.toInt())
                                                    mPictureController.mInformation.soundManager.setViewSize(mPictureController.mInformation.secondaryTrackWidth.toInt(), mPictureController.soundHeight)

                                                    // 回调出去
                                                    if (mPictureController.moveListener != null) {
                                                        mPictureController.moveListener!!.onTrackXChanged(mPictureController.mInformation, mPictureController.mInformation.currentX)
                                                    }
                                                    if (mPictureController.moveListener != null) {
                                                        mPictureController.moveListener!!.updateLayoutWidth((mPictureController.mInformation.currentX + mPictureController.mInformation
                                                                .secondaryTrackWidth).toInt())
                                                    }
                                                    mPictureController.mInformation.soundManager.setViewVisible(false)
                                                    mPictureController.mInformation.secondaryTrackIconView.setSelect(false)
                                                    // At most one picture track is added per event,
                                                    // matching the audio branch.
                                                    break
                                                }
                                                j++
                                            }
                                            mPictureController.pendingInformation = null
                                            for (information1 in sorceInformations) {
                                                if (uuid == information1.uuid) {
                                                    mPictureController.pendingInformation = information1
                                                    break
                                                }
                                            }
                                            if (mPictureController.pendingInformation != null) {
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (uuid == information1.uuid) {
                                                        // Picture tracks copy only the width. They have no
                                                        // fades or default width to sync.
                                                        information1.secondaryTrackWidth = mPictureController.pendingInformation!!.secondaryTrackWidth
                                                        information1.soundManager.showTime((information1.secondaryTrackWidth - mPictureController.minWidth) / mPictureController.pixelsPerSecond)
                                                        information1.soundManager.setViewSize(mPictureController.pendingInformation!!.secondaryTrackWidth.toInt(), mPictureController.soundHeight)
                                                        mPictureController.setIconWidth(information1.secondaryTrackIconView, mPictureController.pendingInformation!!.secondaryTrackWidth.toInt())
                                                        if (mPictureController.moveListener != null) {
                                                            mPictureController.moveListener!!.updateLayoutWidth((mPictureController.pendingInformation!!.currentX + mPictureController.pendingInformation!!
                                                                    .secondaryTrackWidth).toInt())
                                                        }
                                                        break
                                                    }
                                                }
                                            }
                                        } else if (sorceInformations.size < mSecondaryTrackInformations.size) {
                                            var j: Int
                                            j = 0
                                            while (j < mSecondaryTrackInformations.size) {
                                                mPictureController.selected = true
                                                for (information1 in sorceInformations) {
                                                    if (mSecondaryTrackInformations[j].uuid == information1.uuid) {
                                                        mPictureController.selected = false
                                                        break
                                                    }
                                                }
                                                if (mPictureController.selected) {
                                                    mPictureController.iconContainer.removeView(mSecondaryTrackInformations[j].secondaryTrackIconView)
                                                    mPictureController.soundParent.removeView(mSecondaryTrackInformations[j].soundManager.rootView)

                                                    // 回调出去
                                                    if (mPictureController.moveListener != null) {
                                                        mPictureController.moveListener!!.onTrackDeleted(j)
                                                    }
                                                    // Same ordering as the audio removal: report the
                                                    // deleted index first, then remove, then decrement
                                                    // the stored positions of the entries that shifted
                                                    // into slot j and beyond.
                                                    mSecondaryTrackInformations.remove(mSecondaryTrackInformations[j])
                                                    // 重新设置后续轨道的位置
                                                    for (i in j until mSecondaryTrackInformations.size) {
                                                        mSecondaryTrackInformations[i].position = mSecondaryTrackInformations[i].position - 1
                                                        mSecondaryTrackInformations[i].soundManager.setSecondaryPosition(mSecondaryTrackInformations[i].position)
                                                        mSecondaryTrackInformations[i].secondaryTrackIconView.setPosition(mSecondaryTrackInformations[i].position)
                                                    }
                                                    break
                                                }
                                                j++
                                            }
                                            mPictureController.pendingInformation = null
                                            for (information1 in sorceInformations) {
                                                if (uuid == information1.uuid) {
                                                    mPictureController.pendingInformation = information1
                                                    break
                                                }
                                            }
                                            if (mPictureController.pendingInformation != null) {
                                                for (information1 in mSecondaryTrackInformations) {
                                                    if (uuid == information1.uuid) {
                                                        information1.secondaryTrackWidth = mPictureController.pendingInformation!!.secondaryTrackWidth
                                                        information1.soundManager.showTime((information1.secondaryTrackWidth - mPictureController.minWidth) / mPictureController.pixelsPerSecond)
                                                        information1.soundManager.setViewSize(mPictureController.pendingInformation!!.secondaryTrackWidth.toInt(), mPictureController.soundHeight)
                                                        mPictureController.setIconWidth(information1.secondaryTrackIconView, mPictureController.pendingInformation!!.secondaryTrackWidth.toInt())
                                                        if (mPictureController.moveListener != null) {
                                                            mPictureController.moveListener!!.updateLayoutWidth((mPictureController.pendingInformation!!.currentX + mPictureController.pendingInformation!!
                                                                    .secondaryTrackWidth).toInt())
                                                        }
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                                // Stop at the first local track with this uuid. The sub-branches
                                // may have added or removed entries, so the index range this loop
                                // started with may no longer hold.
                                break
                            }
                        }
                        relayoutTracks()
                    }
                }

                // 同步轨道位置
                22, 49, 56 -> {
                    // Positions are synced only when both lists have the same length, since
                    // entries are paired by index. The relayout also happens only in that case.
                    if (!uuid.isNullOrEmpty()) {
                        val sorceInformations = information.secondaryTrackInformations
                        if (sorceInformations.size == mSecondaryTrackInformations.size) {
                            for (index in sorceInformations.indices) {
                                if (uuid == sorceInformations[index].uuid) {
                                    // The manager's own onTrackXChanged is used here, unlike the
                                    // update branch, which goes through each controller's
                                    // listener.
                                    manager.onTrackXChanged(mSecondaryTrackInformations[index], sorceInformations[index].currentX)
                                    manager.updateLayoutWidth((sorceInformations[index].currentX + sorceInformations[index]
                                            .secondaryTrackWidth).toInt())
                                    break
                                }
                            }
                            relayoutTracks()
                        }
                    }
                }

                25 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val tempInformation = mSecondaryTrackInformations
                        val changeInformation = information.secondaryTrackInformations
                        for (index in tempInformation.indices) {
                            if (uuid == tempInformation[index].uuid) {
                                // Fade changes apply only to audio tracks (type 2). The source
                                // entry is read at the same index as the local one, so both lists
                                // must be aligned and the source at least as long.
                                if (tempInformation[index].trackType == 2) {
                                    tempInformation[index].fadeInType = changeInformation[index].fadeInType
                                    tempInformation[index].fadeInTime = changeInformation[index].fadeInTime
                                    tempInformation[index].soundManager.setLineAmplitudeLeft(changeInformation[index].fadeInType, changeInformation[index].fadeInTime)
                                    // The break sits inside the type check, so a non-audio match
                                    // with this uuid lets the scan continue.
                                    break
                                }
                            }
                        }
                    }
                }

                32 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val tempInformation = mSecondaryTrackInformations
                        val changeInformation = information.secondaryTrackInformations
                        for (index in tempInformation.indices) {
                            if (uuid == tempInformation[index].uuid) {
                                if (tempInformation[index].trackType == 2) {
                                    tempInformation[index].fadeOutType = changeInformation[index].fadeOutType
                                    tempInformation[index].fadeOutTime = changeInformation[index].fadeOutTime
                                    tempInformation[index].soundManager.setLineAmplitudeRight(changeInformation[index].fadeOutType, changeInformation[index].fadeOutTime)
                                    break
                                }
                            }
                        }
                    }
                }

                33 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val tempInformation = mSecondaryTrackInformations
                        val changeInformation = information.secondaryTrackInformations
                        for (index in tempInformation.indices) {
                            if (uuid == tempInformation[index].uuid) {
                                if (tempInformation[index].trackType == 2) {
                                    // Volume is copied only for audio tracks, and uses the same
                                    // index pairing as the fade branches.
                                    tempInformation[index].volume = changeInformation[index].volume
                                    tempInformation[index].soundManager.setVolume2(changeInformation[index].volume)
                                    break
                                }
                            }
                        }
                    }
                }

                67 -> {
                    if (!uuid.isNullOrEmpty()) {
                        val tempInformation = mSecondaryTrackInformations
                        val changeInformation = information.secondaryTrackInformations
                        // This scans the source list and writes to the local entry at the same
                        // index, so the local list must be at least as long. The path is also
                        // pushed as the text description.
                        for (index in changeInformation.indices) {
                            if (uuid == changeInformation[index].uuid) {
                                tempInformation[index].path = changeInformation[index].path
                                tempInformation[index].soundManager.setTextDesc(changeInformation[index].path)
                                break
                            }
                        }
                    }
                }

                69 -> {
                    // A full reload needs no uuid. When the reload will shrink the list, the
                    // selection is cleared first so it cannot refer to a dropped slot.
                    if (mSecondaryTrackInformations.size > information.secondaryTrackInformations.size) {
                        // 取消选中
                        deselectTrack()
                    }
                    // The manager rebuilds its tracks from the full source list.
                    loadTracks(information.secondaryTrackInformations)
                }
                else -> {}
            }
        }
    }

}
