/*
 * Collects the OpDbModule rows whose _id equals cType and pType from the op_table_ table suffixed
 * with CoverUtils.path, skipping missing rows and logging how many were found.
 */
package com.jalnerel.onecut.utils.op

import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.utils.CoverUtils
import com.jalnerel.onecut.utils.database.module.OpDbModule
import com.jalnerel.onecut.utils.database.operation.OpDbHelper

object OpModuleLoader {

    @JvmStatic
    fun loadModules(cType: Int, pType: Int): MutableList<OpDbModule> {
        val dbHelper = OpDbHelper.instance

        val modules = arrayListOf<OpDbModule>()

        dbHelper.queryModule("op_table_" + CoverUtils.path, cType)?.let {
            modules += it
        }
        dbHelper.queryModule("op_table_" + CoverUtils.path, pType)?.let {
            modules += it
        }
        // If cType equals pType, the same row is added twice, giving a size of 2.
        when (modules.size) {
            0 -> LogWriter.error("index 输入错误 没有那么多操作")
            1 -> LogWriter.error("当前操作时本类型唯一一个操作")
            2 -> LogWriter.error("当前操作在同类型下有其他的操作")
        }
        return modules
    }
}
