package com.jalnerel.onecut.home.view.listener

interface OnVideoListener {

    fun notifyVideoTransition(start: Float, duration: Float, uuid: String, flag: Boolean)

    fun notifyVideoRange(id: Int, isIn: Int)

    fun notifyVideoCrop(isCrop: Float, isRotate: Float, isFlip: Float, mFlip: Float)
}
