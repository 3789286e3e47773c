/*
 * Album summary: a bucket name and the path of its cover image.
 */
package com.jalnerel.onecut.setting.feedback.picture

class Bucket {
    @JvmField
    var bucketName: String? = null
    @JvmField
    var coverPath: String? = null
}
