/*
 * Forwards each debug message to LogWriter.debug, including null.
 */
package com.syretor.android.framework.log

import com.syretor.android.framework.util2.LogWriter

object LogUtil {

    @JvmStatic
    fun debug(msg: String?) = LogWriter.debug(msg)
}
