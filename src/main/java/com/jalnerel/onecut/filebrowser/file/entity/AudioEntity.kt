package com.jalnerel.onecut.filebrowser.file.entity

/**
 * Built by MediaFileParser.parseFile and grouped by parent folder in FileClassifyHelper.
 */
class AudioEntity : FileEntity() {

    var artist: String?=null
    var size: Long = 0
    var albumId: Long = 0

}
