package com.jalnerel.onecut.home.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * All fields have defaults, so the no-arg constructor alone gives an id of 0 and the name "Demo
 * Project".
 */
class ProjectEntity() : Parcelable{
    var id: Int = 0
    var name: String = "Demo Project"
    var path: String = ""
    var time: String = ""
    var videoPath: String =""

    // The Parcelable methods
    override fun describeContents(): Int {
        return 0
    }
    // get information from your object and save it to the Parcel
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Any new field must be written here and read in the Parcel constructor at the same
        // position.
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(path)
        parcel.writeString(time)
        parcel.writeString(videoPath)
    }
    override fun toString(): String {
        return "ProjectEntity(id=$id, name='$name', path='$path', time='$time',videoPath='$videoPath')"
    }
    // static field used to regenerate your object
    companion object {
        @JvmField
        val CREATOR = ProjectEntityCreator() // ProjectEntityCreator 为内部静态类
    }
    // constructor used to read data from the Parcel
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString() // 注意这里读取顺序必须与写入顺序一致
        path = parcel.readString()
        time = parcel.readString()
        videoPath = parcel.readString()
    }
    class ProjectEntityCreator : Parcelable.Creator<ProjectEntity> {
        override fun createFromParcel(parcel: Parcel): ProjectEntity {
            return ProjectEntity(parcel)
        }
        override fun newArray(size: Int): Array<ProjectEntity?> {
            return arrayOfNulls(size)
        }
    }
}
