/*
 * Mutable data class for an operation entry; generated equality compares all six properties.
 */
package com.jalnerel.onecut.utils.database.module

data class OpDbModule(
        var id: Int,
        var opType: Int,
        var filterType: Int,
        var trackUUID: String?,
        var totalTrackData: String?,
        var totalInformation: String?)
