package com.jalnerel.onecut.home.view.listener

import com.jalnerel.onecut.home.view.information.TotalTrack

interface RedoUndoListener {

    fun onRedoUndo(cmdType: Int, uuid: String, filterType: Int, totalTrack: TotalTrack, flag: Boolean)
}
