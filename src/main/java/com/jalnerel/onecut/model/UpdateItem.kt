/*
 * One entry of the main config list; lastVersion starts at the same default version string the
 * handlers fall back to.
 */
package com.jalnerel.onecut.model

/**
 * 配置列表中的单项
 */
class UpdateItem {

    var tag: String? = null
    var version: String? = null
    var url: String? = null
    var lastVersion: String? = "201808010000"

    companion object
}
