/*
 * Turns the effect selections held in FilterMenu into one video and one audio filter string.
 * buildFilterStrings walks the menu's items, picks the enabled ones in each category and passes
 * each to appendFilterItem. appendFilterItem formats the item and appends it, ending in a comma,
 * to buffers kept as object state. The build step then links multiple entries with numbered
 * labels, trims the trailing comma, puts any color lookup entry in front and turns '|' into ','.
 * Because the buffers are shared by the singleton, two builds running at once would mix their
 * output.
 */
package com.jalnerel.onecut.filter.command

import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.filter.menu.FilterMenu

object FilterCmdHelper {

    /**
     * Video and audio collect comma-terminated entries, paramStr holds one item's parameters until
     * it is appended, and haldclutFilterStr keeps only the last color lookup entry.
     */
    private var videoFilterStr = ""
    private var audioFilterStr = ""
    private var paramStr = ""
    private var haldclutFilterStr = ""

    // 从选中的滤镜对象中 获取到需要的command
    @JvmStatic
    fun buildFilterStrings(): Array<String> {
        // haldclutFilterStr is not cleared here; it is cleared after use at the end of the build.
        videoFilterStr = ""
        audioFilterStr = ""
        paramStr = ""
        // 判断是滤镜、特效、eq 还是 变速等等
        val itemList = FilterMenu.instance.allItems
        // A category entry in allItems triggers a pass over that category's whole sublist, so the
        // sublist's enabled or strength flags decide what is added.
        itemList.forEach { effectItem ->
            when {
                // 背景、封面
                effectItem.filterType == 110 || effectItem.filterType == 111 -> {
                    if (effectItem.enabled == 1) appendFilterItem(effectItem)
                }
                // 镜像效果
                effectItem.filterType == 105 -> {
                    if(effectItem.strength == 1) {
                        appendFilterItem(effectItem)
                    }
                }
                // 特效
                effectItem.filterType == 101 -> {
                    FilterMenu.instance.filterItems.forEach {
                        if (it.enabled == 1) appendFilterItem(it)
                    }
                }
                // eq
                effectItem.filterType == 102 -> {
                    // Non-NONE eq items other than type 303 are merged into one 'eq' entry by
                    // comma-joining their second keys and values, e.g. 'f,g' and '100,2', which
                    // appendFilterItem turns into eq=f=100:g=2. Type 303 items are appended
                    // separately. The merged entry takes the moduleId of the last non-NONE item.
                    val eqItem = FilterMenu.FilterItem().apply {
                        this.filterType = effectItem.filterType
                    }
                    FilterMenu.instance.eqItems.forEach {
                        if (it.cmdValue != "NONE") { // 去掉赋值为NONE的
                            eqItem.cmdKey = "eq"
                            eqItem.moduleId = it.moduleId
                            if (it.filterType == 303) {
                                appendFilterItem(it)
                            } else {
                                eqItem.cmdSecondKey = eqItem.cmdSecondKey + "," + it.cmdSecondKey
                                eqItem.cmdValue = eqItem.cmdValue + "," + it.cmdValue
                            }
                        }
                    }
                    // Each join adds a leading comma, so the first comma is dropped here.
                    eqItem.cmdSecondKey = eqItem.cmdSecondKey.replaceFirst(",", "")
                    eqItem.cmdValue = eqItem.cmdValue.replaceFirst(",", "")
                    if (eqItem.cmdSecondKey.isNotEmpty()) appendFilterItem(eqItem)

                }
                // 旋转
                effectItem.filterType == 103 -> {
                    FilterMenu.instance.rotateItems.forEach {
                        if (it.strength == 1) appendFilterItem(it)
                    }
                }
                // 缩放
                effectItem.filterType == 104 -> {
                    FilterMenu.instance.scaleItems.forEach {
                        if (it.enabled == 1) appendFilterItem(it)
                    }
                }
                // 变速
                effectItem.filterType == 107 -> {
                    FilterMenu.instance.audioItems.forEach {
                        if (it.enabled == 1) appendFilterItem(it)
                    }
                }
            }
        }
        LogWriter.writeMessage("zx-FilterCmdHelper")

        // Every entry ends with a comma, so splitting yields the entries plus one trailing empty
        // string; size > 2 means at least two entries.
        var videoList = if (videoFilterStr.contains(",")) videoFilterStr.split(",") else null
        var audioList = if (audioFilterStr.contains(",")) audioFilterStr.split(",") else null

        if (videoList != null && videoList.size > 2) {
            videoFilterStr = ""
            videoList.forEachIndexed { index, s ->
                if (s.isNotEmpty()) {
                    // For 'a,b,c,' (size 4), index 0 gives a[vf0];, index 1 gives [vf0]b[vf1];,
                    // and index 2 (size-2) gives [vf1]c, producing a[vf0];[vf0]b[vf1];[vf1]c. The
                    // trailing empty piece is skipped.
                    videoFilterStr += if (index == videoList.size - 2) "[vf${index - 1}]" + s else if (index - 1 >= 0) "[vf${index - 1}]" + s + "[vf${index}];" else s + "[vf${index}];"
                }
            }
        }

        if (audioList != null && audioList.size > 2) {
            audioFilterStr = ""
            audioList.forEachIndexed { index, s ->
                if (s.isNotEmpty()) audioFilterStr += if (index == audioList.size - 2) "[af${index - 1}]" + s else if (index - 1 >= 0) "[af${index - 1}]" + s + "[af${index}];" else s + "[af${index}];"
            }
        }
        if (videoFilterStr.isNotEmpty()) {
            // Chained output has no commas left, so only a single entry is cut here, at its
            // terminating comma: scale=x, becomes scale=x.
            if (videoFilterStr.contains(",")) videoFilterStr = videoFilterStr.substring(0, videoFilterStr.lastIndexOf(","))
        }
        if (audioFilterStr.isNotEmpty()) {
            if (audioFilterStr.contains(",")) audioFilterStr = audioFilterStr.substring(0, audioFilterStr.lastIndexOf(","))
        }
        // 追加颜色滤镜
        if (haldclutFilterStr.isNotEmpty()) {
            // 多个颜色滤镜参数用&分隔，拼接时换成,
            videoFilterStr = if (videoFilterStr.isNotBlank()) {
                // The color lookup entry keeps its trailing comma, which joins it to the rest:
                // key=v, plus a[vf0];... gives key=v,a[vf0];...
                haldclutFilterStr.replace("&", ",") + videoFilterStr
            } else {
                val temp = haldclutFilterStr.replace("&", ",")
                // The index comes from the unreplaced string; this works because replacing '&'
                // with ',' keeps the length, and the last comma there is the terminator added by
                // appendFilterItem.
                val index = haldclutFilterStr.lastIndexOf(",")
                temp.substring(0, index) // 不要最后的","
            }
        }
        // 重置颜色滤镜
        haldclutFilterStr = ""
        // 把参数中的|替换为,
        videoFilterStr = videoFilterStr.replace("|", ",")
        // '|' is turned into ',' only after the comma-based splitting and trimming, so those steps
        // never cut values that contain '|'.
        audioFilterStr = audioFilterStr.replace("|", ",")
        return arrayOf(videoFilterStr, audioFilterStr)
    }

    /**
     * Appends to the video buffer for moduleId 1000 or the audio buffer for 1001; other ids add
     * nothing. Items with second keys give cmdKey=k=v:k2=v2, items with only a value give
     * cmdKey=value, and items with only cmdKey give the key alone. buildFilterStrings ignores the
     * returned array.
     */
    @JvmStatic
    private fun appendFilterItem(filterItem: FilterMenu.FilterItem): Array<String> {
        if (filterItem.cmdSecondKey.isNotEmpty()) {
            // Keys and values are paired by position: 'f,g' with '100,2' gives :f=100:g=2.
            if (filterItem.cmdSecondKey.contains(",") && filterItem.cmdValue.contains(",")) {
                val secondKeys = filterItem.cmdSecondKey.split(",")
                val values = filterItem.cmdValue.split(",")
                secondKeys.forEachIndexed { index, secondKey ->
                    paramStr += ":$secondKey=${values[index]}"
                }
            } else if (filterItem.cmdSecondKey.contains(",") && filterItem.cmdValue.isEmpty() ||
                    filterItem.cmdValue.isBlank()) {
                // && binds tighter than ||, so a single key with a blank value also lands here,
                // giving bare keys without '='.
                val secondKeys = filterItem.cmdSecondKey.split(",")
                secondKeys.forEachIndexed { index, secondKey ->
                    paramStr += ":$secondKey"
                }
            } else if (filterItem.cmdValue.isNotEmpty() && filterItem.cmdSecondKey.isNotEmpty()) {
                paramStr += ":${filterItem.cmdSecondKey}=${filterItem.cmdValue}"
            } else {
                val values = filterItem.cmdValue.split(",")
                values.forEachIndexed { index, secondKey ->
                    paramStr += ":$secondKey"
                }
            }
            // Removes the colon before the first pair: :f=100:g=2 becomes f=100:g=2.
            if (paramStr.isNotEmpty() && paramStr.startsWith(":")) paramStr = paramStr.replaceFirst(":", "")
            when (filterItem.moduleId) {
                1000 -> {
                    videoFilterStr += "${filterItem.cmdKey}=${paramStr},"
                }
                1001 -> {
                    audioFilterStr += "${filterItem.cmdKey}=${paramStr},"
                }
            }
        } else if (filterItem.cmdValue.isNotEmpty()) {
            paramStr = "${filterItem.cmdValue}"
            when (filterItem.moduleId) {
                1000 -> {
                    // 颜色滤镜
                    if (paramStr.contains("haldclut")) {
                        // Each color lookup entry replaces any earlier one. buildFilterStrings
                        // later puts it in front of the video entries.
                        haldclutFilterStr = filterItem.cmdKey + "=$paramStr,"
                    } else {
                        videoFilterStr += "${filterItem.cmdKey}=${paramStr},"
                    }
                }
                1001 -> {
                    audioFilterStr += "${filterItem.cmdKey}=${paramStr},"
                }
            }
        } else if (filterItem.cmdKey.isNotEmpty()) {
            when (filterItem.moduleId) {
                1000 -> {
                    videoFilterStr += "${filterItem.cmdKey},"
                }
                1001 -> {
                    audioFilterStr += "${filterItem.cmdKey},"
                }
            }
        }
        // Cleared so that the next item starts with empty parameters.
        paramStr = ""
        return arrayOf(videoFilterStr, audioFilterStr)
    }
}
