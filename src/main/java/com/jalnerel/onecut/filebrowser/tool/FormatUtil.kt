/*
 * Turns millisecond durations into mm:ss text and byte counts into readable sizes using binary
 * 1024 steps.
 */
package com.jalnerel.onecut.filebrowser.tool

import java.text.DecimalFormat

object FormatUtil {
    fun formatTime(timeMs:Long):String{
        // Minutes are taken modulo one hour, so whole hours drop out; 125000 ms gives 2 minutes
        // and 5 seconds, "02:05".
        val minute = timeMs % (1000 * 3600) / (1000*60)
        val second = timeMs % (1000 * 60) / 1000
        var timeStr = "" +
                if (minute < 10) { "0$minute" } else { "$minute" } + ":"
        timeStr += if (second < 10) { "0$second" } else { "$second"}
        return timeStr
    }

    /**
     * 格式化文件大小
     */
    fun formatSize(fileSize: Long): String {
        var size = fileSize.toFloat()
        if (size < 0) size = 0f
        // Always two decimals: 1536 bytes shows as 1.50KB, with the decimal mark from the default
        // locale.
        val df = DecimalFormat("####.00")
        val fileSizeString: String
        if (size < 1024) {
            // Below 1024 the raw float is printed, so 512 gives "512.0bytes"; negatives were
            // clamped to zero above.
            fileSizeString = "${size}bytes"
        } else if (size < 1024 * 1024) {
            val finalSize = size / 1024
            fileSizeString = "${df.format(finalSize)}KB"
        } else if (size < 1024 * 1024 * 1024) {
            val finalSize = size / 1024 / 1024
            fileSizeString = "${df.format(finalSize)}MB"
        } else if (size < 1024f * 1024 * 1024 * 1024) {
            val finalSize = size / 1024 / 1024 / 1024
            fileSizeString = "${df.format(finalSize)}GB"
        } else {
            val finalSize = size / 1024 / 1024 / 1024 / 1024
            fileSizeString = "${df.format(finalSize)}TB"
        }
        return fileSizeString
    }
}
