package com.syretor.android.framework.util2

import com.syretor.android.framework.SyretorApplication
import java.io.File

/**
 * The app's own folders: no storage permission is needed for them.
 */
object LogDirectories {

    @JvmStatic
    fun getBaseDir(): File = SyretorApplication.appContext.let { it.getExternalFilesDir(null) ?: it.filesDir }

    @JvmStatic
    fun getLogDir(): File = File(getBaseDir(), "data").apply { mkdirs() }
}
