/*
 * Holds a text label and an integer point, both mutable and set together by the one constructor.
 */
package com.jalnerel.onecut.utils.tumb.bean

/**
 * describe： 记录缩略图时间戳的实体类
 */
class TimeStamp {
    var text: String
    var point: Int

    constructor(timeStr: String, timePoint: Int) {
        this.text = timeStr
        this.point = timePoint
    }
}
