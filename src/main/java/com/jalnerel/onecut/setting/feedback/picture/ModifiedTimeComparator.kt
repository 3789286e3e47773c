/*
 * Orders file paths newest first by last-modified time; a missing file reports 0 and so sorts
 * last.
 */
package com.jalnerel.onecut.setting.feedback.picture

import java.io.File

class ModifiedTimeComparator : Comparator<String> {
    override fun compare(o1: String?, o2: String?): Int {
        val lastModified1 = File(o1).lastModified()
        val lastModified2 = File(o2).lastModified()
        return if (lastModified2 < lastModified1) -1
        else if (lastModified2 == lastModified1) 0
        else 1
    }
}
