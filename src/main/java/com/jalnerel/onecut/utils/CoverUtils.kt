/*
 * Provides a cover folder path under the external storage root, a mutable path and flag, and
 * passThrough, which returns its argument unchanged.
 */
package com.jalnerel.onecut.utils

import android.os.Environment
import java.io.File

object CoverUtils {
    val coverDirectory: String = Environment.getExternalStorageDirectory().path + File.separator + "onecut" + File.separator + "projects" + File.separator + "cover" + File.separator
    var path = ""
    var enabled = false
    fun passThrough(cover: String): String = cover
}
