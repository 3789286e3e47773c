/*
 * Plain holder for update prompt settings: version and country targets, both as lists and as raw
 * strings, plus a title and tip text.
 */
package com.jalnerel.onecut.model

class AppUpdateConfig {
    companion object

    var code: Int? = null
    var targetVersionList : ArrayList<Int>? = null
    var targetCountryList : ArrayList<String>? = null
    var title: String? = null
    var tipLines : ArrayList<String>? = null
    var targetVersions: String? = null
    var targetCountries: String? = null
    var tipContent: String? = null
}
