/*
 * Holds process-wide caches of decoded bitmaps and of path strings in companion-object state, so
 * every caller shares them. Bitmaps sit in one size-bounded LruCache, which evicts the least
 * recently used entries once their total byte size passes its budget. The put and get pairs differ
 * only in the key they use; fixed prefixes keep secondary pictures and secondary icons apart from
 * plain names. Paths go into a separate HashMap.
 */
package com.jalnerel.onecut.home.utils

import android.graphics.Bitmap
import android.support.v4.util.LruCache

class BitmapCacheUtils {

    companion object {
        /**
         * Has no size limit; entries stay until clearAll empties it.
         */
        private val pathCache = HashMap<String, String>()
        private val lazyInstance: Lazy<BitmapCacheUtils> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            BitmapCacheUtils()
        }

        val mInstance by lazyInstance
        /**
         * 1/8 app max memory, measured in bytes of bitmap data. Worked example: a 256 MB heap
         * limit gives a 32 MB budget.
         */
        private var lruCache: LruCache<String, Bitmap>? = object : LruCache<String, Bitmap>(Runtime.getRuntime().maxMemory().toInt() / 8) {
            // Weighs each entry by its pixel byte count, so the budget limits memory rather than
            // the number of entries.
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount
            }
        }
        /**
         * store Image in LRUCache
         */
        fun putBitmap(name: String, bitmap: Bitmap?) {
            try {
                if (bitmap != null) {
                    lruCache?.put(name, bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * get ImageBitmap from LRUCache
         */
        fun getBitmap(name: String): Bitmap? {
            return try {
                lruCache?.get(name)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * remove All Cache
         */
        fun clearAll() {
            try {
                lruCache?.evictAll()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            pathCache.clear()
        }

        fun putString(name: String, bitmapPath: String?) {
            // Null or empty paths are ignored, so an earlier path stored under the same name is
            // kept.
            if (!bitmapPath.isNullOrEmpty()) {
                pathCache[name] = bitmapPath
            }
        }

        fun getString(name: String): String? {
            return pathCache[name]
        }

        /**
         * Uses the same unprefixed keys as putBitmap and getBitmap, so the two pairs read each
         * other's entries. A null bitmap makes the !! throw; the exception is caught and printed,
         * and the cache is left unchanged.
         */
        fun putCachedBitmap(name: String, bitmap: Bitmap?) {
            try {
                lruCache?.put(name, bitmap!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun getCachedBitmap(name: String): Bitmap? {
            return try {
                lruCache?.get(name)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * The prefix keeps these entries apart from plain names, even when a path equals a name
         * used with putBitmap.
         */
        fun putSecondaryPicture(path: String, bitmap: Bitmap?) {
            try {
                lruCache?.put("secondary_picture_" + path, bitmap!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun getSecondaryPicture(path: String): Bitmap? {
            return try {
                lruCache?.get("secondary_picture_" + path)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        fun putSecondaryIconPicture(id: String, bitmap: Bitmap?) {
            try {
                lruCache?.put("secondary_icon_picture_" + id, bitmap!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun getSecondaryIconPicture(id: String): Bitmap? {
            return try {
                lruCache?.get("secondary_icon_picture_" + id)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

}
