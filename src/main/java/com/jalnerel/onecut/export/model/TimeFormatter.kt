/*
 * Formats seconds as zero-padded minutes and seconds, dropping whole hours: 3725 gives 62 minutes
 * mod 60, so "02:05".
 */
package com.jalnerel.onecut.export.model

import java.util.Locale

object TimeFormatter {
    fun format(second: Long): String {
        val sec = (second % 60L).toInt()
        val min = (second / 60L % 60L).toInt()
        return String.format(Locale.getDefault(), "%02d:%02d", min, sec)
    }
}
