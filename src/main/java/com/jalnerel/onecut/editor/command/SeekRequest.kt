/*
 * Holds one seek target; mode 0 seeks normally, others exactly.
 */
package com.jalnerel.onecut.editor.command

class SeekRequest {
    var time: Long = 0
    var mode: Int = 0
}
