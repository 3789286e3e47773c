/*
 * Keeps the reorder strip: one rounded image per clip in the container, in positionInfos order,
 * added and removed by index. dragVideo moves the dragged image under the finger and works out
 * which slot it is over from its x relative to startX, one slot per itemSize. When that slot
 * differs from currentPosition, the image in it is shifted one slot toward the gap and the two
 * slots' entries in positionList are swapped. Dragging relies on positionList, startX, endX and
 * currentPosition having been set beforehand; with positionList empty it does nothing.
 */
package com.jalnerel.onecut.home.view.maintrack.video

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.util.DensityUtils
import com.jalnerel.onecut.OneCut

class VideoPositionManager(listener: PositionListener) {

    /**
     * 位置交换监听器
     */
    val listener: PositionListener = listener
    /**
     * 上下文一级对象
     */
    private val context: Context = run {
        val oneCutCompanion = OneCut.Companion
        val appCompanion = SyretorApplication.Companion
        appCompanion.appContext
    }
    /**
     * view item的size
     */
    val itemSize = DensityUtils.dp2px(context, 50)
    /**
     * view item的size的一半，便于后期的计算
     */
    val halfItemSize = itemSize / 2
    val maxTranslation = DensityUtils.dp2px(context, 72f)
    /**
     * 位置信息
     */
    val positionInfos = ArrayList<VideoPositionInformation>()
    /**
     * view Group父容器，用于add & remove
     */
    var container: FrameLayout? = null
    /**
     * 目标位置信息
     */
    lateinit var currentPositionInfo: VideoPositionInformation
    /**
     * 位置信息
     */
    private lateinit var positionInfo: VideoPositionInformation

    private var offset = 0
    var startX = -1f
    var endX = -1f
    var currentPosition = -1
    /**
     * Maps each strip slot to an index in positionInfos; dragVideo swaps its entries as the drag
     * passes slots.
     */
    val positionList = ArrayList<Int>()
    var targetPosition = -1
    private var currentIndex = -1

    /**
     * 位置信息
     */
    class VideoPositionInformation {
        lateinit var view: RoundImageView
        var path: String = ""
        var name: String = ""
        var index = -1
    }

    /**
     * 添加一个视频时，创建ImageView并添加到容器
     */
    fun addVideo(position: Int, path: String, index: Int, name: String) {
        // position is the insertion index in positionInfos, while the image is added at the end of
        // the container's children. MainTrackView passes the clip uuid as path and the clip path
        // as name.
        val positionInfo = VideoPositionInformation()
        positionInfo.path = path
        val imageView = RoundImageView(context)
        container?.addView(imageView)
        positionInfo.view = imageView
        positionInfo.index = index
        positionInfo.name = name
        this.positionInfos.add(position, positionInfo)
        var params = imageView.layoutParams
        params = if (params == null) {
            ViewGroup.LayoutParams(itemSize, itemSize)
        } else {
            params.height = itemSize
            params.width = itemSize
            params
        }

        imageView.layoutParams = params
    }

    /**
     * 删除一个视频时，移除对应的视图
     */
    fun removeVideo(zIndex: Int) {
        // An index outside the list is ignored.
        if (zIndex >= 0 && zIndex < positionInfos.size) {
            container?.removeView(positionInfos[zIndex].view)
            positionInfos.removeAt(zIndex)
        }
    }

    /**
     * 拖动视频时移动视图，越过相邻位置时交换位置
     */
    fun dragVideo(index: Int, pointX: Float, pointY: Float) {
        val maxIndex = positionInfos.size
        if (index < 0) {
            return
        }
        if (maxIndex <= index || positionList.isEmpty()) {
            return
        }
        positionInfo = positionInfos[index]
        // Centres the image on the finger, clamped at 0 on the left and top.
        positionInfo.view.translationX = Math.max(pointX - halfItemSize, 0f)
        positionInfo.view.translationY = Math.max(pointY - halfItemSize, 0f)
        offset = (positionInfo.view.translationX - startX).toInt()
        // Rounds to the nearest slot: with itemSize 150 and half 75, offset 400 gives 2 full slots
        // and a remainder of 100 > 75, so slot 3. Then it is clamped to the range of positionList.
        targetPosition = offset / itemSize
        if (offset % itemSize > halfItemSize) {
            targetPosition++
        }
        if (targetPosition >= positionList.size) {
            targetPosition = positionList.size - 1
        } else if (targetPosition < 0) {
            targetPosition = 0
        }
        val targetIndex = positionList[targetPosition]
        if (targetIndex < positionInfos.size) {
            currentPositionInfo = positionInfos[targetIndex]
            // Moving right, the image in the target slot moves one slot left, kept within startX
            // and endX, and the two slots trade entries.
            if (targetPosition > currentPosition) {
                //1.交换position列表中的位置，对应的positionInfo不变
                currentPositionInfo.view.translationX = Math.min(Math.max(currentPositionInfo.view.translationX - itemSize, startX), endX)
                currentIndex = positionList[currentPosition]
                positionList[currentPosition] = positionList[targetPosition]
                positionList[targetPosition] = currentIndex
                //2.赋值
                currentPosition = targetPosition
            } else if (targetPosition < currentPosition) {
                //1.交换position列表中的位置，对应的positionInfo不变
                currentPositionInfo.view.translationX = Math.min(Math.max(currentPositionInfo.view.translationX + itemSize, startX), endX)
                // Moving left mirrors the case above: the image in the target slot moves one slot
                // right before the entries are swapped.
                currentIndex = positionList[currentPosition]
                positionList[currentPosition] = positionList[targetPosition]
                positionList[targetPosition] = currentIndex
                //2.赋值
                currentPosition = targetPosition
            }
        }
    }

    interface PositionListener {
        fun onPositionSwap(fromPosition: Int, toPosition: Int)
    }

}
