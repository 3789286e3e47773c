/*
 * Scans MediaStore images on a background thread started at initialization and groups the readable
 * ones by bucket name. It then gives the view one Bucket per group, each with a cover image,
 * sorted by name. Groups are built in the public buckets list as ArrayMaps keyed "curBucket" (the
 * name) and "imageList" (the ImageEntity list). Only after the cursor is drained and closed is the
 * summary passed to the view's showPictures through runOnMainThreadAndWait.
 */
package com.jalnerel.onecut.setting.feedback.presenter

import android.annotation.SuppressLint
import android.database.Cursor
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.util.ArrayMap
import com.syretor.android.framework.ui.activity.ActivityController
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.setting.feedback.picture.Bucket
import com.jalnerel.onecut.setting.feedback.picture.BucketNameComparator
import com.jalnerel.onecut.setting.feedback.picture.ImageEntity
import com.jalnerel.onecut.setting.feedback.view.ImageListView
import java.util.Collections

class PicSelectPresenter(view: ImageListView) : ActivityController<ImageListView>(view) {
    @JvmField
    val buckets = arrayListOf<ArrayMap<String, Any>>()

    private lateinit var scanThread: ScanThread

    override fun onInitialize(savedInstanceState: Bundle?) {
        super.onInitialize(savedInstanceState)
        scanThread = ScanThread()
        scanThread.start()
    }

    inner class ScanThread : Thread() {
        override fun run() {
            super.run()
            val cursor = queryImages()
            // A null cursor from a failed query skips the loop, so the view receives an empty
            // list.
            while (cursor != null && cursor.moveToNext()) {
                val path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                // endsWith is case-sensitive, so "photo.JPG" is skipped while "x.png" and "x.jpeg"
                // pass.
                if (!path.endsWith(".jpg") && !path.endsWith("png") && !path.endsWith("jpeg")) {
                    continue
                }
                // Images with no bucket name share one group keyed by an empty name.
                val bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)) ?: ""
                val options = BitmapFactory.Options()
                // A bounds-only decode reads the dimensions without loading pixels; files that
                // report no positive width and height are left out.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)
                if (options.outWidth > 0 && options.outHeight > 0) {
                    var isNewBucket = true
                    // A new map is added only when no name matches, so names stay unique and at
                    // most one map takes each image.
                    for (bucketMap in buckets) {
                        val curBucket = bucketMap["curBucket"] as String
                        if (bucket == curBucket) {
                            val entity = ImageEntity()
                            entity.bucketName = bucket
                            entity.path = path
                            val imageList = bucketMap["imageList"] as ArrayList<ImageEntity>
                            imageList.add(entity)
                            isNewBucket = false
                        }
                    }
                    if (isNewBucket) {
                        val imageList = ArrayList<ImageEntity>()
                        val entity = ImageEntity()
                        entity.bucketName = bucket
                        entity.path = path
                        imageList.add(entity)
                        val bucketMap = ArrayMap<String, Any>()
                        bucketMap["curBucket"] = bucket
                        bucketMap["imageList"] = imageList
                        buckets.add(bucketMap)
                    }
                }// end of condition that check image size
            }// end of while loop
            cursor?.close()
            runOnMainThreadAndWait {
                it.showPictures(collectBuckets(buckets))
            }
        }

        private fun collectBuckets(buckets: ArrayList<ArrayMap<String, Any>>): ArrayList<Bucket> {
            val bucketList = ArrayList<Bucket>()
            if (buckets.isNotEmpty()) {
                for (j in 0 until buckets.size) {
                    val imageList = buckets[j]["imageList"] as List<ImageEntity>
                    // Each list starts with one entity, so it is never empty. Rows arrive in
                    // ascending DATE_ADDED order, so the last entry is the most recently added
                    // image and becomes the cover.
                    val entity = imageList[imageList.size - 1]
                    val bucket = Bucket()
                    bucket.bucketName = entity.bucketName
                    bucket.coverPath = entity.path
                    bucketList.add(bucket)
                }
                Collections.sort(bucketList, BucketNameComparator())
            }
            return bucketList
        }// end of collectBuckets

        /**
         * Returns null if the query throws. Rows are ordered by DATE_ADDED ascending, which
         * collectBuckets relies on to pick covers, and run closes the cursor after its loop.
         */
        @SuppressLint("Recycle")
        private fun queryImages(): Cursor? {
            var cursor: Cursor? = null
            try {
                cursor = OneCut.appContext.contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        //include filter of picture which size is at least 30kb
                        arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME),
                        MediaStore.Images.Media.SIZE + ">=30720",
                        null, MediaStore.Images.ImageColumns.DATE_ADDED)
            } catch (ignore: Exception) {
            }

            return cursor
        }// end of queryImages

    }
}
