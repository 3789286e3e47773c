/*
 * Non-data holder: opType defaults to -1, strings to empty.
 */
package com.jalnerel.onecut.utils.database.module

class OpModule {
    var filterType: Int = 0
    var opType: Int = -1
    var trackUUID: String = ""
    var totalTrackData: String = ""
    var totalInformation: String = ""
}
