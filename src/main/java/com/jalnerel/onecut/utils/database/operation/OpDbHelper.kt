/*
 * Appends operation records to a table named "op_table_" plus CoverUtils.path. It uses a lazy
 * singleton over the same database file as FilterOpDbHelper.
 */
package com.jalnerel.onecut.utils.database.operation

import com.jalnerel.onecut.utils.CoverUtils
import com.jalnerel.onecut.utils.database.module.OpModule
import org.jetbrains.anko.db.insert

class OpDbHelper : OpDatabaseHelper("project_operation.db") {

    companion object {
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { OpDbHelper() }

        val instance by lazyInstance
    }

    /**
     * Returns the inserted row id. Unlike the filter queries, this does not check first whether
     * the table exists.
     */
    inline fun insertOpRecord(module: OpModule): Long = use {
        insert(
                "op_table_" + CoverUtils.path,
                "op_type" to module.opType,
                "op_filter_type" to module.filterType,
                "op_track_uuid" to module.trackUUID,
                "op_total_track_data" to module.totalTrackData,
                "op_total_information" to module.totalInformation
        )
    }

}
