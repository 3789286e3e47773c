/*
 * Holds one listed file's folder name, modification time, path, video flag and duration text. It
 * is Parcelable so it can pass between Android components. The parcel constructor must read the
 * fields in the same order that writeToParcel writes them.
 */
package com.jalnerel.onecut.filebrowser.file.entity

import android.os.Parcel
import android.os.Parcelable

open class FileEntity() : Parcelable {
    var directoryName: String? = null

    var date: Long = 0

    var filePath: String = ""

    var isVideo = false

    /**
     * Display text of the duration, which the helper sets only for videos.
     */
    var duration: String? = "0"

    constructor(parcel: Parcel) : this() {
        directoryName = parcel.readString()
        date = parcel.readLong()
        filePath = parcel.readString()
        isVideo = parcel.readByte() != 0.toByte()
        duration = parcel.readString()
    }

    /**
     * The write order must match the parcel constructor, or every field after a mismatch is read
     * wrongly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(directoryName)
        parcel.writeLong(date)
        parcel.writeString(filePath)
        parcel.writeByte(if (isVideo) 1 else 0)
        parcel.writeString(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "FileEntity(directoryName=$directoryName, date=$date, filePath='$filePath', isVideo=$isVideo, duration=$duration)"
    }


    companion object CREATOR : Parcelable.Creator<FileEntity> {
        override fun createFromParcel(parcel: Parcel): FileEntity {
            return FileEntity(parcel)
        }

        override fun newArray(size: Int): Array<FileEntity?> {
            return arrayOfNulls(size)
        }
    }
}
