/*
 * Describes one command job: its uuid, media and command types, two argument lists, input,
 * temporary and final paths, plus startTime and duration set after construction. Equality and
 * hashing use all ten fields, comparing the lists element by element.
 */
package com.jalnerel.onecut.utils.tumb.exec

class CmdValue(
        var uuid: String?,
        var mediaType: Int,
        var cmdType: Int,
        var cmdString: ArrayList<String>?,
        var cmdString2: ArrayList<String>?,
        var inputPath: String?,
        var outputTempPath: String?,
        var outputPath: String?
) {
    var startTime: Long = 0
    var duration: Long = 0

    /**
     * Every field, including the mutable startTime and duration, must match; changing any after
     * storing the value in a hash set or as a map key hides it from lookup.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CmdValue) return false

        if (uuid != other.uuid) return false
        if (mediaType != other.mediaType) return false
        if (cmdType != other.cmdType) return false
        if (cmdString != other.cmdString) return false
        if (cmdString2 != other.cmdString2) return false
        if (startTime != other.startTime) return false
        if (duration != other.duration) return false
        if (inputPath != other.inputPath) return false
        if (outputTempPath != other.outputTempPath) return false
        if (outputPath != other.outputPath) return false

        return true
    }

    override fun hashCode(): Int {
        // Hash starts at 0 for a null uuid; with mediaType 2 and cmdType 3 it is 31*2+3 = 65 after
        // the third step.
        var result = uuid?.hashCode() ?: 0
        result = 31 * result + mediaType
        result = 31 * result + cmdType
        result = 31 * result + (cmdString?.hashCode() ?: 0)
        result = 31 * result + (cmdString2?.hashCode() ?: 0)
        result = 31 * result + startTime.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + (inputPath?.hashCode() ?: 0)
        result = 31 * result + (outputTempPath?.hashCode() ?: 0)
        result = 31 * result + (outputPath?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CmdValue(uuid=$uuid, mediaType=$mediaType, cmdType=$cmdType, cmdString=$cmdString, cmdString2=$cmdString2, startTime=$startTime, duration=$duration, inputPath=$inputPath, outputTempPath=$outputTempPath, outputPath=$outputPath)"
    }
}
