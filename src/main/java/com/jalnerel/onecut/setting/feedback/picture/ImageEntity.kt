/*
 * One scanned image: its file path and the name of the bucket it belongs to.
 */
package com.jalnerel.onecut.setting.feedback.picture

class ImageEntity {
    @JvmField
    var path: String? = null
    @JvmField
    var bucketName: String? = null
}
