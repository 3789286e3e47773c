/*
 * Plain holder naming a file to download: its URL, name and local path.
 */
package com.jalnerel.onecut.model

class DownloadFileInfo {
    var fileUrl: String? = null
    var fileName: String? = null
    var filePath: String? = null
}
