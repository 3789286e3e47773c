/*
 * Mutable record of one download: URL, target path, start and end times, progress, state and error
 * text.
 */
package com.jalnerel.onecut.model

class DownloadRecord {
    var url: String? = null
    var path: String? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var progress = 0
    var errorMessage = ""
    var extra = ""
    var state = 0
}
