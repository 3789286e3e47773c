package com.jalnerel.onecut.home.view.listener

interface OnVideoListener {

    fun notifyVideoTrimmed(start: Float, duration: Float, uuid: String, flag: Boolean)

    fun notifyVideoMoved(fromIndex: Int, toIndex: Int)

    fun notifyVideoCrop(isCrop: Float, isRotate: Float, isFlip: Float, mFlip: Float)
}
