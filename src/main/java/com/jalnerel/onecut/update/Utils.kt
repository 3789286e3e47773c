package com.jalnerel.onecut.update

import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {

    /**
     *  Compares two version strings.
     *
     *  Both strings are trimmed first. If both parse as longs they are
     *  compared numerically, otherwise String::compareTo() is used.
     *
     *  @return  A negative number, zero or a positive number as version1 is
     *  less than, equal to or greater than version2; -1 if version1 is empty,
     *  1 if version2 is empty.
     *
     *  @param  version1  A string of decimal digits
     *  @param  version2  Another string of decimal digits
     **/
    fun compareVersions(version1: String, version2: String): Int {
        var trimmedVersion1 = version1
        var trimmedVersion2 = version2
        var result: Int
        // Strips every character up to and including space, so control characters go too.
        trimmedVersion1 = trimmedVersion1.trim { it <= ' ' }
        trimmedVersion2 = trimmedVersion2.trim { it <= ' ' }
        if (TextUtils.isEmpty(trimmedVersion1)) {
            return -1
        }
        if (TextUtils.isEmpty(trimmedVersion2)) {
            return 1
        }
        // A value that is not a plain long falls back to string order. For example "1.2.0", or
        // more than 19 digits, gives "10" < "9".
        try {
            val long1 = java.lang.Long.parseLong(trimmedVersion1)
            val long2 = java.lang.Long.parseLong(trimmedVersion2)

            if (long1 < long2)
                result = -1
            else if (long1 == long2)
                result = 0
            else
                result = 1
        } catch (e: Exception) {
            result = trimmedVersion1.compareTo(trimmedVersion2)
        }

        return result
    }

    fun formatDate(time: Long, pattern: String): String {
        // A new formatter on each call is never shared between threads; SimpleDateFormat is not
        // thread-safe.
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        val str = sdf.format(Date(time))
        return str
    }

}
