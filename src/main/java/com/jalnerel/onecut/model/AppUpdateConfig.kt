package com.jalnerel.onecut.model

class AppUpdateConfig {
    companion object

    var code: Int? = null
    var codes : ArrayList<Int>? = null
    var names : ArrayList<String>? = null
    var title: String? = null
    var tags : ArrayList<String>? = null
    var description: String? = null
    var url: String? = null
    var md5: String? = null
}
