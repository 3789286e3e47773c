/*
 * Orders buckets by name with String.compareTo, so uppercase sorts before lowercase; a null bucket
 * compares equal to anything.
 */
package com.jalnerel.onecut.setting.feedback.picture

class BucketNameComparator : Comparator<Bucket> {
    override fun compare(o1: Bucket?, o2: Bucket?): Int {
        if (o1 != null && o2 != null) {
            return o1.bucketName!!.compareTo(o2.bucketName!!)
        }
        return 0
    }
}
