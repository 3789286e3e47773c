/*
 * Builds and holds the editing menu for one media path: colour LUT filters, eq adjustments,
 * rotation and flips, crop-to-ratio presets, audio effects, volume, mute and fades. loadMenu
 * rebuilds allItems (the top-level entries, parentType 100) and the child lists for the given menu
 * type. It then reads the stored rows for that path so each entry gets its command fields,
 * strength and enabled flag. onItemChanged spreads a change of one item to its siblings and to the
 * matching top-level entry. One shared instance is reached through the companion object, and its
 * lists are cleared and refilled in place, so loadMenu must run before the getters or resetFades
 * read them.
 */
package com.jalnerel.onecut.filter.menu

import com.jalnerel.onecut.filter.FilterRegistry
import com.jalnerel.onecut.filter.command.FilterCmdHelper
import com.jalnerel.onecut.utils.AppPaths
import com.jalnerel.onecut.utils.database.module.FilterDbModule
import com.jalnerel.onecut.utils.database.operation.FilterOpDbHelper as FilterDbHelper
import com.picas.onecut.R
import java.io.File

/** 滤镜菜单管理单例 */
class FilterMenu {
    
    /** 菜单项数据类 */
    class FilterItem {
        /**
         * Every field is set by addItem when the item is built. loadMenu and refreshEnabled later
         * overwrite path, the three command fields, strength and enabled from stored rows.
         */
        var nameResId: Int = R.string.app_name
        var iconResId: Int = R.mipmap.cf
        var selectedIconResId: Int = R.mipmap.cg
        /**
         * Entries in filterItems and audioItems use 1; all other entries use 2.
         */
        var kind: Int = -1
        /**
         * Top-level entries in allItems use 100. A child carries the filterType of its top-level
         * entry, so 101, 102, 103, 104 or 107.
         */
        var parentType: Int = -1    // 101=colorLut, 102=eq, 103=rotate, 104=缩放, 107=音频
        /**
         * Top-level entries also use 105 to 111 beyond the codes listed here: deshake, volume,
         * mute, fade-in and fade-out by their string resources.
         */
        var filterType: Int = -1    // 101=滤镜范式, 102=eq, 103=旋转/翻转, 104=缩放, 201=恢复原图, 301-306=eq参数, 401=逆时针, 402=顺时针, 403=左右翻转, 404=上下翻转, 501=原图, 502=1:1, 503=16:9, 504=9:16, 505=2.35:1, 506=1:2.35
        /**
         * Audio-related entries (audio, volume, mute, fades and the audioItems children) use 1001;
         * every other entry uses 1000.
         */
        var moduleId: Int = 1000
        var path: String = ""
        /**
         * The three command fields form a filter name plus comma-separated parameter names and
         * values paired by position. For example "afade", "t,st,d" and "in,0,0" pair t=in, st=0
         * and d=0.
         */
        var cmdKey: String = ""
        var cmdSecondKey: String = ""
        var cmdValue: String = ""
        var enabled: Int = 0        // 1=选中, 0=未选中
        /**
         * Its meaning depends on filterType. For eq items 50 is neutral, for volume 100 is
         * neutral, for mute and deshake 1 means on, and for rotation items it is a count summed by
         * getRotation.
         */
        var strength: Int = 0       // 强度值

        /**
         * The media path is printed under the label "uuid".
         */
        override fun toString(): String {
            return "uuid:$path,enable:$enabled,parentType:$parentType,filterType:$filterType,cmdKey:$cmdKey" +
                   ",cmdSec:$cmdSecondKey,cmdValue:$cmdValue,strength:$strength"
        }
    }

    /**
     * Top-level entries, cleared and rebuilt by every loadMenu call.
     */
    val allItems = ArrayList<FilterItem>()
    /**
     * Child lists shown under the top-level entries with filterType 101, 102, 103, 104 and 107, in
     * that order.
     */
    val filterItems = ArrayList<FilterItem>()
    val eqItems = ArrayList<FilterItem>()
    val rotateItems = ArrayList<FilterItem>()
    val scaleItems = ArrayList<FilterItem>()
    val audioItems = ArrayList<FilterItem>()
    /**
     * Stored before the child loaders run, because loadRotateItems reads it to decide whether
     * rotation items are offered.
     */
    private var menuType: Int = 0

    /**
     * First builds the entries for the menu type, then applies stored state to the top-level
     * entries, then calls refreshEnabled for the child lists. Calling it again for another path
     * discards all earlier in-memory state.
     */
    fun loadMenu(type: Int, path: String) {
        menuType = type
        when (type) {
            // Type 2 is audio only: audio effect, volume, fade-in and fade-out, with no mute
            // entry. Volume here has value "100" instead of the "1.0" used in the default branch.
            2 -> {
                allItems.clear()
                addItem(allItems, R.string.menu_audio, R.mipmap.d9, R.mipmap.d_, 2, 100, 107, 1001, "", "", "", 0)
                addItem(allItems, R.string.menu_volume, R.mipmap.dc, R.mipmap.dd, 2, 100, 108, 1001, "volume", "", "100", 100)
                addItem(allItems, R.string.menu_fadein, R.mipmap.cb, R.mipmap.cc, 2, 100, 110, 1001, "afade", "t,st,d", "in,0,0", 0)
                addItem(allItems, R.string.menu_fadeout, R.mipmap.cd, R.mipmap.ce, 2, 100, 111, 1001, "afade", "t,st,d", "out,0,0", 0)
                loadAudioItems()
            }
            // Type 3 has filter, eq and flip entries only. Because menuType is already 3,
            // loadRotateItems adds just the two flips.
            3 -> {
                allItems.clear()
                addItem(allItems, R.string.menu_filter, R.mipmap.cf, R.mipmap.cg, 2, 100, 101, 1000, "", "", "", 0)
                // The eq entry starts at 50, the same neutral strength that the eq checks below
                // compare against.
                addItem(allItems, R.string.menu_eq, R.mipmap.c2, R.mipmap.c3, 2, 100, 102, 1000, "", "", "", 50)
                addItem(allItems, R.string.menu_flip, R.mipmap.de, R.mipmap.df, 2, 100, 103, 1000, "", "", "", 0)
                loadLutFilters()
                loadEqItems()
                loadRotateItems()
            }
            else -> {
                allItems.clear()
                addItem(allItems, R.string.menu_filter, R.mipmap.cf, R.mipmap.cg, 2, 100, 101, 1000, "", "", "", 0)
                addItem(allItems, R.string.menu_eq, R.mipmap.c2, R.mipmap.c3, 2, 100, 102, 1000, "", "", "", 50)
                addItem(allItems, R.string.menu_flip, R.mipmap.de, R.mipmap.df, 2, 100, 103, 1000, "", "", "", 0)
                addItem(allItems, R.string.menu_crop, R.mipmap.c4, R.mipmap.c5, 2, 100, 104, 1000, "", "", "", 0)
                addItem(allItems, R.string.menu_deshake, R.mipmap.cx, R.mipmap.cy, 2, 100, 105, 1000, "deshake", "", "", 0)
                addItem(allItems, R.string.menu_audio, R.mipmap.d9, R.mipmap.d_, 2, 100, 107, 1001, "", "", "", 0)
                addItem(allItems, R.string.menu_volume, R.mipmap.dc, R.mipmap.dd, 2, 100, 108, 1001, "volume", "", "1.0", 100)
                addItem(allItems, R.string.menu_mute, R.mipmap.cn, R.mipmap.co, 2, 100, 109, 1001, "volume", "", "0", 0)
                addItem(allItems, R.string.menu_fadein, R.mipmap.cb, R.mipmap.cc, 2, 100, 110, 1001, "afade", "t,st,d", "in,0,0", 0)
                addItem(allItems, R.string.menu_fadeout, R.mipmap.cd, R.mipmap.ce, 2, 100, 111, 1001, "afade", "t,st,d", "out,0,0", 0)
                loadLutFilters()
                loadEqItems()
                loadRotateItems()
                // 加载缩放项
                scaleItems.clear()
                // The "original" preset has an empty cmdKey, so refreshEnabled and onItemChanged
                // never count it as an active crop.
                addItem(scaleItems, R.string.scale_original, R.mipmap.dp, R.mipmap.dq, 2, 104, 501, 1000, "", "", "", 0)
                // Read if(c|a|b) as a choice between a and b: the crop keeps the shorter side as a
                // square. For 1920x1080 the test gt(1080|1920) is false, so w=h=1080,
                // x=(1920-1080)/2=420 and y=0.
                addItem(scaleItems, R.string.scale_1_1, R.mipmap.ea, R.mipmap.eb, 2, 104, 502, 1000,
                    "crop=w='if(gt(ih|iw)|iw|ih)':h='if(gt(ih|iw)|iw|ih)':x='if(gt(ih|iw)|0|(iw-ih)/2)':y='if(gt(ih|iw)|(ih-iw)/2|0)'", "", "", 0)
                // For a 1080x1920 input, iw/16*9 is 607.5 and ih=1920 is larger. The full width is
                // kept, giving w=1080, h=607.5, x=0 and y=(1920-607.5)/2=656.25.
                addItem(scaleItems, R.string.scale_16_9, R.mipmap.dp, R.mipmap.dq, 2, 104, 503, 1000,
                    "crop=w='if(gt(ih|iw/16*9)|iw|ih*16/9)':h='if(gt(ih|iw/16*9)|iw/16*9|ih)':x='if(gt(ih|iw/16*9)|0|(iw-ih*16/9)/2)':y='if(gt(ih|iw/16*9)|(ih-iw/16*9)/2|0)'", "", "", 0)
                // This is the 16:9 preset with width and height swapped. For 1920x1080, ih/16*9 is
                // 607.5, so w=607.5, h=1080, x=656.25 and y=0.
                addItem(scaleItems, R.string.scale_9_16, R.mipmap.e1, R.mipmap.e2, 2, 104, 504, 1000,
                    "crop=w='if(gt(iw|ih/16*9)|ih/16*9|iw)':h='if(gt(iw|ih/16*9)|ih|iw/9*16)':x='if(gt(iw|ih/16*9)|(iw-ih/16*9)/2|0)':y='if(gt(iw|ih/16*9)|0|(ih-iw/9*16)/2)'", "", "", 0)
                // This follows the 16:9 preset with 2.35 as the ratio, and the next preset mirrors
                // it for tall output.
                addItem(scaleItems, R.string.scale_235_1, R.mipmap.dr, R.mipmap.ds, 2, 104, 505, 1000,
                    "crop=w='if(gt(ih|iw/2.35)|iw|ih*2.35)':h='if(gt(ih|iw/2.35)|iw/2.35|ih)':x='if(gt(ih|iw/2.35)|0|(iw-ih*2.35)/2)':y='if(gt(ih|iw/2.35)|(ih-iw/2.35)/2|0)'", "", "", 0)
                addItem(scaleItems, R.string.scale_1_235, R.mipmap.dz, R.mipmap.e0, 2, 104, 506, 1000,
                    "crop=w='if(gt(iw|ih/2.35)|ih/2.35|iw)':h='if(gt(iw|ih/2.35)|ih|iw*2.35)':x='if(gt(iw|ih/2.35)|(iw-ih/2.35)/2|0)':y='if(gt(iw|ih/2.35)|0|(ih-iw*2.35)/2)'", "", "", 0)
                loadAudioItems()
            }
        }

        // 从DB读取更新滤镜
        for (item in allItems) {
            item.path = path
            val list = when (item.filterType) {
                101, 102, 103, 104, 107 -> FilterDbHelper.instance.queryEnabledByParentType(item.filterType, path)
                else -> FilterDbHelper.instance.queryEnabledByType(item.filterType, path)
            }
            // Without stored rows the entry keeps its built defaults, including enabled 0.
            if (list.isNullOrEmpty()) continue

            // The last row returned is treated as the current setting. Its command fields and
            // strength are copied even when the rules below leave the entry disabled.
            val model = list.last()
            item.cmdKey = model.cmdKey ?: ""
            item.cmdSecondKey = model.cmdSecondKey ?: ""
            item.cmdValue = model.cmdValue ?: ""
            item.strength = model.strength

            when (item.filterType) {
                // 201 is the restore-original choice, so a last row of 201 leaves the filter entry
                // off.
                101 -> {
                    if (model.filterType != 201) {
                        item.enabled = 1
                    }
                }
                // Rows are keyed by child type, so a later row for the same child replaces an
                // earlier one. For example, rows 301:50, 301:70 and 302:50 leave 301→70 and
                // 302→50, and since 70 is not 50 the entry is on.
                102 -> {
                    var hasEnabled = false
                    val map = HashMap<Int, FilterDbModule>()
                    for (m in list) {
                        map[m.filterType] = m
                    }
                    for (m in map.entries) {
                        if (m.value.strength != 50) {
                            hasEnabled = true
                        }
                    }
                    map.clear()
                    if (hasEnabled) {
                        item.enabled = 1
                    }
                }
                // This uses the same per-child reduction as eq, but any non-zero strength marks
                // the entry on.
                103 -> {
                    var hasRotate = false
                    val map = HashMap<Int, FilterDbModule>()
                    for (m in list) {
                        map[m.filterType] = m
                    }
                    for (m in map.entries) {
                        if (m.value.strength != 0) {
                            hasRotate = true
                        }
                    }
                    map.clear()
                    if (hasRotate) {
                        item.enabled = 1
                    }
                }
                // Only the "original" preset has an empty cmdKey, so every other crop choice turns
                // the entry on.
                104 -> {
                    if (model.cmdKey != "") {
                        item.enabled = 1
                    }
                }
                // "anull" is the normal-audio choice, so any other audio effect turns the entry
                // on.
                107 -> {
                    if (model.cmdKey != "anull") {
                        item.enabled = 1
                    }
                }
                108 -> {
                    if (model.strength != 100) {
                        item.enabled = 1
                    }
                }
                // Mute and deshake count as on only at strength exactly 1, while volume counts as
                // on at any strength other than 100.
                109 -> {
                    if (model.strength == 1) {
                        item.enabled = 1
                    }
                }
                110 -> {
                    if (model.strength != 0) {
                        item.enabled = 1
                    }
                }
                111 -> {
                    if (model.strength != 0) {
                        item.enabled = 1
                    }
                }
                105 -> {
                    if (model.strength == 1) {
                        item.enabled = 1
                    }
                }
                106 -> {
                    if (model.strength != 30) {
                        item.enabled = 1
                    }
                }
            }
        }
        // Must run after the top-level pass, since it fills the child lists separately from
        // allItems.
        refreshEnabled(path)
    }

    /**
     * Always starts with the restore entry 201, then adds the bundled LUT files in a fixed display
     * order whose filter types do not follow the file numbers. Files that are not present are
     * skipped.
     */
    private fun loadLutFilters() {
        filterItems.clear()
        addItem(filterItems, R.string.lute_filter0, R.mipmap.cf, R.mipmap.cg, 1, 101, 201, 1000, "", "", "", 0)
        
        // 按顺序添加本地滤镜文件
        var file = File(AppPaths.lrFile7Path())
        if (file.isFile && file.exists()) {
            addItem(filterItems, R.string.lute_filter7, R.mipmap.a, R.mipmap.a, 1, 101, 208, 1000, "lut3d", "file", file.path, 0)
        }
        file = File(AppPaths.lrFile1Path())
        if (file.isFile && file.exists()) {
            addItem(filterItems, R.string.lute_filter1, R.mipmap.c, R.mipmap.c, 1, 101, 202, 1000, "lut3d", "file", file.path, 0)
        }
        file = File(AppPaths.lrFile8Path())
        if (file.isFile && file.exists()) {
            addItem(filterItems, R.string.lute_filter8, R.mipmap.b, R.mipmap.b, 1, 101, 209, 1000, "lut3d", "file", file.path, 0)
        }
        file = File(AppPaths.lrFile2Path())
        if (file.isFile && file.exists()) {
            addItem(filterItems, R.string.lute_filter2, R.mipmap.d, R.mipmap.d, 1, 101, 203, 1000, "lut3d", "file", file.path, 0)
        }
        file = File(AppPaths.lrFile3Path())
        if (file.isFile && file.exists()) {
            addItem(filterItems, R.string.lute_filter3, R.mipmap.e, R.mipmap.e, 1, 101, 204, 1000, "lut3d", "file", file.path, 0)
        }
        file = File(AppPaths.lrFile4Path())
        if (file.isFile && file.exists()) {
            addItem(filterItems, R.string.lute_filter4, R.mipmap.f, R.mipmap.f, 1, 101, 205, 1000, "lut3d", "file", file.path, 0)
        }
        file = File(AppPaths.lrFile5Path())
        if (file.isFile && file.exists()) {
            addItem(filterItems, R.string.lute_filter5, R.mipmap.g, R.mipmap.g, 1, 101, 206, 1000, "lut3d", "file", file.path, 0)
        }
        file = File(AppPaths.lrFile6Path())
        if (file.isFile && file.exists()) {
            addItem(filterItems, R.string.lute_filter6, R.mipmap.h, R.mipmap.h, 1, 101, 207, 1000, "lut3d", "file", file.path, 0)
        }
        
        // 加载缓存的滤镜文件
        for ((key, value) in FilterRegistry.cache) {
            // Each cache key becomes the item's filterType. Selection in refreshEnabled and
            // onItemChanged goes by filterType, so keys need to stay distinct from 201 to 209.
            file = File(value)
            if (file.isFile && file.exists()) {
                // A name of -1 means no string resource. The value joins the file path and "[in]
                // haldclut" with '&'.
                addItem(filterItems, -1, R.mipmap.cf, R.mipmap.cg, 1, 101, key, 1000, "movie", "", "${file.path}&[in] haldclut", 0)
            }
        }
    }

    /**
     * Every eq item starts with value "NONE" and the neutral strength 50, so none counts as
     * enabled until its stored strength differs.
     */
    private fun loadEqItems() {
        eqItems.clear()
        addItem(eqItems, R.string.eq_exposure, R.mipmap.dh, R.mipmap.di, 2, 102, 301, 1000, "eq", "gamma", "NONE", 50)
        addItem(eqItems, R.string.eq_contrast, R.mipmap.dn, 2131624099, 2, 102, 302, 1000, "eq", "contrast", "NONE", 50)
        addItem(eqItems, R.string.eq_sharpen, R.mipmap.e9, R.mipmap.e_, 2, 102, 303, 1000, "fftfilt", "dc_Y,weight_Y", "NONE", 50)
        addItem(eqItems, R.string.eq_color_t, R.mipmap.dl, R.mipmap.dm, 2, 102, 304, 1000, "eq", "gamma_b", "NONE", 50)
        addItem(eqItems, R.string.eq_saturation, R.mipmap.e5, R.mipmap.e6, 2, 102, 305, 1000, "eq", "saturation", "NONE", 50)
        addItem(eqItems, R.string.eq_high_light, R.mipmap.dt, R.mipmap.du, 2, 102, 306, 1000, "eq", "brightness", "NONE", 50)
    }

    /**
     * Rotation items keep a quarter-turn count in strength, which getRotation sums. Flip items
     * carry the hflip or vflip command.
     */
    private fun loadRotateItems() {
        rotateItems.clear()
        // Menu type 3 offers flips only.
        if (menuType != 3) {
            addItem(rotateItems, R.string.rotate_left, R.mipmap.dv, R.mipmap.dw, 2, 103, 401, 1000, "", "", "", 0)
            addItem(rotateItems, R.string.rotate_right, R.mipmap.e3, R.mipmap.e4, 2, 103, 402, 1000, "", "", "", 0)
        }
        addItem(rotateItems, R.string.flip_left_right, R.mipmap.dx, R.mipmap.dy, 2, 103, 403, 1000, "hflip", "", "", 0)
        addItem(rotateItems, R.string.flip_top_bottom, R.mipmap.ee, R.mipmap.ef, 2, 103, 404, 1000, "vflip", "", "", 0)
    }

    /**
     * 601 ("anull") is the neutral choice. Each effect's parameter names and values are paired by
     * position, for example f=1000, t=h, w=200 and g=-10.
     */
    private fun loadAudioItems() {
        audioItems.clear()
        addItem(audioItems, R.string.audio_normal, R.mipmap.o, R.mipmap.p, 1, 107, 601, 1001, "anull", "", "", 0)
        addItem(audioItems, R.string.audio_nature, R.mipmap.k, R.mipmap.l, 1, 107, 602, 1001, "aecho", "0.8,0.88,60,0.4", "", 0)
        addItem(audioItems, R.string.audio_low, R.mipmap.i, R.mipmap.j, 1, 107, 603, 1001, "equalizer", "f,t,w,g", "1000,h,200,-10", 0)
        addItem(audioItems, R.string.audio_high, R.mipmap.q, R.mipmap.r, 1, 107, 604, 1001, "equalizer", "f,t,w,g", "1000,q,1,2", 0)
        addItem(audioItems, R.string.audio_pure, R.mipmap.m, R.mipmap.n, 1, 107, 605, 1001, "equalizer", "f,t,w,g", "100,q,2,-5", 0)
    }

    /**
     * Filter, crop and audio lists are single-choice: they read the group's last row and enable
     * only the item with that filterType. Eq and rotation items are independent and read their own
     * rows.
     */
    private fun refreshEnabled(path: String) {
        // Refresh filter items
        for (item in filterItems) {
            item.path = path
            val list = FilterDbHelper.instance.queryEnabledByParentType(101, path)
            // Without rows the item keeps its current state and is not reset.
            if (list.isNullOrEmpty()) continue
            val model = list.last()
            if (item.filterType == model.filterType) {
                item.cmdKey = model.cmdKey ?: ""
                item.cmdSecondKey = model.cmdSecondKey ?: ""
                item.cmdValue = model.cmdValue ?: ""
                item.strength = model.strength
                // When the last row is 201, the restore item matches but stays at 0, so no filter
                // item is marked.
                item.enabled = if (item.filterType != 201) 1 else 0
            } else {
                item.enabled = 0
            }
        }

        // Refresh EQ items
        for (item in eqItems) {
            item.path = path
            val list = FilterDbHelper.instance.queryEnabledByType(item.filterType, path)
            if (list.isNullOrEmpty()) continue
            val model = list.last()
            item.cmdKey = model.cmdKey ?: ""
            item.cmdSecondKey = model.cmdSecondKey ?: ""
            item.cmdValue = model.cmdValue ?: ""
            item.strength = model.strength
            // Any eq strength other than the neutral 50 marks the item.
            item.enabled = if (model.strength != 50) 1 else 0
        }

        // Refresh rotate items
        for (item in rotateItems) {
            item.path = path
            val list = FilterDbHelper.instance.queryEnabledByType(item.filterType, path)
            if (list.isNullOrEmpty()) continue
            val model = list.last()
            item.cmdKey = model.cmdKey ?: ""
            item.cmdSecondKey = model.cmdSecondKey ?: ""
            item.cmdValue = model.cmdValue ?: ""
            item.strength = model.strength
            // Any non-zero flip or turn count marks the item.
            item.enabled = if (model.strength != 0) 1 else 0
        }

        // Refresh scale items
        for (item in scaleItems) {
            item.path = path
            val list = FilterDbHelper.instance.queryEnabledByParentType(104, path)
            if (list.isNullOrEmpty()) continue
            val model = list.last()
            if (item.filterType == model.filterType) {
                item.cmdKey = model.cmdKey ?: ""
                item.cmdSecondKey = model.cmdSecondKey ?: ""
                item.cmdValue = model.cmdValue ?: ""
                item.strength = model.strength
                // The "original" preset matches here but stays at 0 because its cmdKey is empty.
                item.enabled = if (item.cmdKey != "") 1 else 0
            } else {
                item.enabled = 0
            }
        }

        // Refresh audio items
        for (item in audioItems) {
            item.path = path
            val list = FilterDbHelper.instance.queryEnabledByParentType(107, path)
            if (list.isNullOrEmpty()) continue
            val model = list.last()
            if (item.filterType == model.filterType) {
                item.cmdKey = model.cmdKey ?: ""
                item.cmdSecondKey = model.cmdSecondKey ?: ""
                item.cmdValue = model.cmdValue ?: ""
                item.strength = model.strength
                // For audio, any matching effect is marked, including the neutral "anull" one.
                item.enabled = 1
            } else {
                item.enabled = 0
            }
        }
    }

    /**
     * Expects the caller to have already set the changed item's fields. Group children are matched
     * by parentType first, so only top-level entries (parentType 100) reach the branches for 108
     * to 111. Apart from the volume and mute branches, nothing is written to storage here.
     */
    fun onItemChanged(item: FilterItem) {
        when {
            item.parentType == 101 -> {
                var isEnable = false
                for (it in filterItems) {
                    // Single choice: choosing 205 sets 205 to 1 and all others to 0. The top-level
                    // filter entry turns on unless 201 was chosen.
                    it.enabled = if (it.filterType == item.filterType) 1 else 0
                    if (it.enabled == 1 && it.filterType != 201) {
                        isEnable = true
                    }
                }
                for (it in allItems) {
                    if (it.filterType == 101) {
                        it.enabled = if (isEnable) 1 else 0
                    }
                }
            }
            item.parentType == 102 -> {
                var isEnable = false
                for (it in eqItems) {
                    // Copies strength and value from the passed item onto the list entry of the
                    // same type, which may be the same object.
                    if (it.filterType == item.filterType) {
                        it.strength = item.strength
                        it.cmdValue = item.cmdValue
                        it.enabled = if (item.strength != 50) 1 else 0
                    }
                    // The top-level eq entry stays on while any eq item is marked and non-neutral.
                    if (it.enabled == 1 && it.strength != 50) {
                        isEnable = true
                    }
                }
                for (it in allItems) {
                    if (it.filterType == 102) {
                        it.enabled = if (isEnable) 1 else 0
                    }
                }
            }
            item.parentType == 103 -> {
                var isEnable = false
                // Rotation items are not modified here; their strengths must already reflect the
                // change.
                for (it in rotateItems) {
                    if (it.strength != 0) {
                        isEnable = true
                    }
                }
                for (it in allItems) {
                    if (it.filterType == 103) {
                        it.enabled = if (isEnable) 1 else 0
                    }
                }
            }
            item.parentType == 104 -> {
                var isEnable = false
                for (it in scaleItems) {
                    if (it.filterType == item.filterType) {
                        it.enabled = 1
                    } else {
                        it.enabled = 0
                    }
                    // Choosing "original" enables that item but, with its empty cmdKey, turns the
                    // top-level crop entry off.
                    if (it.enabled == 1 && it.cmdKey != "") {
                        isEnable = true
                    }
                }
                for (it in allItems) {
                    if (it.filterType == 104) {
                        it.enabled = if (isEnable) 1 else 0
                    }
                }
            }
            item.parentType == 107 -> {
                var isEnable = false
                for (it in audioItems) {
                    if (it.filterType == item.filterType) {
                        it.enabled = 1
                    } else {
                        it.enabled = 0
                    }
                    if (it.enabled == 1 && it.cmdKey != "anull") {
                        isEnable = true
                    }
                }
                for (it in allItems) {
                    if (it.filterType == 107) {
                        it.enabled = if (isEnable) 1 else 0
                    }
                }
            }
            // Changing volume marks the volume entry, sets mute strength back to 0 and stores the
            // mute entry through insertFilterConfig.
            item.filterType == 108 -> {
                for (it in allItems) {
                    if (it.filterType == item.filterType) it.enabled = 1
                    if (it.filterType == 109) {
                        it.strength = 0
                        FilterDbHelper.instance.insertFilterConfig(it)
                    }
                }
            }
            item.filterType == 109 -> {
                for (it in allItems) {
                    if (it.filterType == 108) it.enabled = if (item.strength == 1) 1 else 0
                    if (it.filterType == item.filterType) {
                        it.strength = if (item.strength == 1) 0 else 1
                        it.enabled = 1
                    }
                }
            }
            // Fades only mark their entry; the strength set by the caller is kept.
            item.filterType == 110 -> { // 淡入
                for (it in allItems) {
                    if (it.filterType == item.filterType) it.enabled = 1
                }
            }
            item.filterType == 111 -> { // 淡出
                for (it in allItems) {
                    if (it.filterType == item.filterType) it.enabled = 1
                }
            }
        }
    }

    /** 获取旋转角度 */
    fun getRotation(): Int {
        // Sums the turn counts of the two rotation items and maps them to degrees. For example,
        // counts 1 and 2 give 3, and (3 % 4) * 90 = 270. Flips are ignored, and an empty list
        // gives 0.
        var rotation = 0
        if (rotateItems.isNotEmpty()) {
            for (item in rotateItems) {
                if (item.strength != 0 && (item.filterType == 401 || item.filterType == 402)) {
                    rotation += item.strength
                }
            }
            rotation = (rotation % 4) * 90
        }
        return rotation
    }
    
    /**
     * 获取淡入淡出值
     * @param isFadeIn true为淡入(110), false为淡出(111)
     */
    fun getFadeValue(isFadeIn: Boolean): Int {
        // The last matching entry wins. With no fade entry, as in menu type 3, the result is 0.
        var value = 0
        for (item in allItems) {
            if (isFadeIn) {
                if (item.filterType == 110) {
                    value = item.strength
                }
            } else {
                if (item.filterType == 111) {
                    value = item.strength
                }
            }
        }
        return value
    }

    /**
     * 重置淡入淡出状态，保存到数据库
     */
    fun resetFades(): String {
        // Only fade entries present in allItems are reset and stored, so with menu type 3 nothing
        // is written. The second string from buildFilterStrings is returned.
        for (item in allItems) {
            if (item.filterType == 110) {
                item.cmdValue = "in,0,0"
                item.strength = 0
                FilterDbHelper.instance.insertFilterConfig(item)
            } else if (item.filterType == 111) {
                item.cmdValue = "out,0,0"
                item.strength = 0
                FilterDbHelper.instance.insertFilterConfig(item)
            }
        }
        val cmdStrings = FilterCmdHelper.buildFilterStrings()
        return cmdStrings[1]
    }

    companion object {
        /**
         * Only the creation of the instance is synchronized; the methods and lists have no locking
         * of their own.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FilterMenu() }

        val instance: FilterMenu
            get() = instanceLazy.value

        /**
         * Builds one item from the arguments and appends it to the given list. cmdStrength becomes
         * the item's strength.
         */
        private fun addItem(
            list: ArrayList<FilterItem>,
            nameRes: Int, iconRes: Int, selectedIconRes: Int,
            kind: Int, parentType: Int, filterType: Int, moduleId: Int,
            cmdKey: String, cmdSecondKey: String, cmdValue: String, cmdStrength: Int
        ) {
            val item = FilterItem().apply {
                nameResId = nameRes
                iconResId = iconRes
                selectedIconResId = selectedIconRes
                this.kind = kind
                this.parentType = parentType
                this.filterType = filterType
                this.moduleId = moduleId
                this.cmdKey = cmdKey
                this.cmdSecondKey = cmdSecondKey
                this.strength = cmdStrength
                this.cmdValue = cmdValue
            }
            list.add(item)
        }
    }
}
