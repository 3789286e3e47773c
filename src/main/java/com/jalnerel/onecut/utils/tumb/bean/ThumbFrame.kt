package com.jalnerel.onecut.utils.tumb.bean

/**
 * describe： 缩略图数据封装类
 */
class ThumbFrame {
    /** 缩略图所有路径  */
    var path:String?=null
    /** 缩略图所在文件夹  */
    var folder:String?=null
    /**
     * True when index is a positive multiple of 4, as set when frames are collected.
     */
    var cover:Boolean=false
    /** 缩略图对应时间  */
    var timeText:String?=null
    /** 缩略图索引  */
    var index:Int=0
}
