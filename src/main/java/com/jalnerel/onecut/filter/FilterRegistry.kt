/*
 * Maps filter ids 202 to 207 to the paths AppPaths returns, built once when the object first
 * loads, and exposes an empty mutable id-to-string cache as a static field.
 */
package com.jalnerel.onecut.filter

import com.jalnerel.onecut.utils.AppPaths

object FilterRegistry {

    private val filterNames = hashMapOf(
            202 to AppPaths.filterPath202(),
            203 to AppPaths.filterPath203(),
            204 to AppPaths.filterPath204(),
            205 to AppPaths.filterPath205(),
            206 to AppPaths.filterPath206(),
            207 to AppPaths.filterPath207())

    @JvmStatic
    val cache = hashMapOf<Int, String>()
}
