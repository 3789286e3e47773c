/*
 * Wraps a TaskCallback in an EmptyListener subclass whose onTaskFinished override has an empty
 * body.
 */
package com.jalnerel.onecut.utils.callback

import com.jalnerel.onecut.utils.tumb.exec.CmdValue
import com.jalnerel.onecut.utils.tumb.helper.wave.EmptyListener

class TaskCallbackAdapter (private val callback: TaskCallback) : EmptyListener() {

    interface TaskCallback

    override fun onTaskFinished(cmdValue: CmdValue) {

    }

}
