/*
 * Adds title, millisecond duration and size to a file entry.
 */
package com.jalnerel.onecut.filebrowser.file.entity

class AudioEntity : FileEntity() {

    var title: String?=null
    var durationMs: Long = 0
    var fileSize: Long = 0

}
