package com.jalnerel.onecut.filebrowser.file.manager.listener

import android.support.v4.util.ArrayMap
import com.jalnerel.onecut.filebrowser.file.entity.FileEntity

/**
 * 扫描监听接口
 */
interface ScanListener {
    /**
     * 扫描结果
     */
    fun onScanResult(folderList: ArrayList<ArrayMap<String, Any>>,resultList: ArrayList<FileEntity>)

    /**
     * 扫描开始
     */
    fun onScanStart()

    /**
     * 扫描中
     */
    fun onScanProgress()

    /**
     * 扫描完成
     */
    fun onScanComplete()

    /**
     * 扫描取消
     */
    fun onScanCancel()
}
