package com.jalnerel.onecut.home.view.listener

interface OnSaveOperatingDataListener {

    fun onSaveOperatingData(uuid: String, opType: Int)
}
