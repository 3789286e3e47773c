/*
 * Update-check info that can be passed between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor handle the same seven fields in the same order. items is neither
 * written nor read, so it is null on the receiving side.
 */
package com.jalnerel.onecut.model

import android.os.Parcel
import android.os.Parcelable

/**
 * APP更新检测 配置信息
 */
class UpdateInfo : Parcelable {

    var versionCode: Int? = null
    var minVersionCode: Int? = null
    var name: String? = null
    var packageName: String? = null
    var sign: String? = null
    var downloadUrl: String? = null
    var md5Hash: String? = null
    var items: ArrayList<DownloadRecord>? = null

    constructor()

    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this() {
        // readValue is paired with writeValue so a null Int survives the round trip, and the as?
        // cast yields null for any non-Int value.
        versionCode = parcel.readValue(Int::class.java.classLoader) as? Int
        minVersionCode = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        packageName = parcel.readString()
        sign = parcel.readString()
        downloadUrl = parcel.readString()
        md5Hash = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(versionCode)
        parcel.writeValue(minVersionCode)
        parcel.writeString(name)
        parcel.writeString(packageName)
        parcel.writeString(sign)
        parcel.writeString(downloadUrl)
        parcel.writeString(md5Hash)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the static creator that Android's Parcelable contract looks up to rebuild
     * instances through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<UpdateInfo> {
        override fun createFromParcel(parcel: Parcel): UpdateInfo {
            return UpdateInfo(parcel)
        }

        override fun newArray(size: Int): Array<UpdateInfo?> {
            return arrayOfNulls(size)
        }
    }
}
