/*
 * Forwards each debug message to LogWriter.debug, including null.
 */
package com.syretor.android.framework.log

import com.syretor.android.framework.util2.LogWriter

object LogUtils {

    @JvmStatic
    fun debug(msg: String?) = LogWriter.debug(msg)
}
