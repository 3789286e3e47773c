package com.jalnerel.onecut.home.view.listener

import com.jalnerel.onecut.utils.database.module.OpModule

interface OperatingDataListener {

    fun onOperatingData(op: OpModule)
}
