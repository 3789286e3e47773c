/*
 * Mutable data holder of filter fields; generated equals, hashCode and copy use all nine
 * properties.
 */
package com.jalnerel.onecut.utils.database.module

data class FilterDbModule(
        var id: Int,
        var uuid: String?,
        var enable: Int,
        var parentType: Int,
        var filterType: Int,
        var cmdKey: String?,
        var cmdSecondKey: String?,
        var cmdValue: String?,
        var strength: Int)
