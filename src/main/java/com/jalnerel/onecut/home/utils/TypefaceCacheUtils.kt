/*
 * Caches typefaces loaded from font files, keyed by file path, in a map shared by all instances;
 * getTypeface loads the font on a miss and stores the result.
 */
package com.jalnerel.onecut.home.utils

import android.graphics.Typeface

class TypefaceCacheUtils {

    companion object {
        private val typefaceCache = HashMap<String, Typeface?>()
        private val lazyInstance: Lazy<TypefaceCacheUtils> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            TypefaceCacheUtils()
        }
        val mInstance by lazyInstance
        fun clearCache() {
            typefaceCache.clear()
        }
        private fun loadTypeface(path: String): Typeface? {
            return try {
                Typeface.createFromFile(path)
            } catch (e: RuntimeException) {
                e.printStackTrace()
                Typeface.DEFAULT
            }
        }
    }

    private var typeface: Typeface? = null
    fun getTypeface(path: String): Typeface? {
        typeface = typefaceCache[path]
        if (typeface == null) {
            typeface = loadTypeface(path)
            typeface?.let {
                typefaceCache[path] = it
            }
        }
        return typeface
    }
}
