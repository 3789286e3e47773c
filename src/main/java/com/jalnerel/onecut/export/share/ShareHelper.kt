package com.jalnerel.onecut.export.share

import android.content.Context
import android.net.Uri
import android.support.v4.content.FileProvider
import java.io.File

/**
 * Turns an exported file into a content URI that other apps may read.
 */
object ShareHelper {

    private const val AUTHORITY = "com.jalnerel.onecut.fileprovider"

    /**
     * Null when the file does not exist.
     */
    fun toUri(context: Context, mimeType: String, file: File): Uri? {
        if (!file.isFile) {
            return null
        }
        return FileProvider.getUriForFile(context, AUTHORITY, file)
    }
}
