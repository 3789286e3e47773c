/*
 * Tests whether a string contains a pattern with a Knuth-Morris-Pratt style search through one
 * lazily created shared instance. containsPattern first fills a partial-match table by listing
 * every proper prefix and suffix of each pattern prefix in the two scratch list fields. It then
 * slides a start index over the data, using the table to skip ahead after a partial match.
 */
package com.jalnerel.onecut.filebrowser.tool

class KmpMatch {
    companion object Companion{
        private val instanceLazy: Lazy<KmpMatch> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { KmpMatch() }

        @JvmStatic
        val instance:KmpMatch by instanceLazy
    }

    private val prefixes = ArrayList<String>()
    private val suffixes = ArrayList<String>()

    fun containsPattern(data: String, pattern: String): Boolean {
        // nextArray[i] is the length of the longest prefix of pattern[0..i] that is also its
        // suffix, 0 if none; e.g. "abab" gives [0, 0, 1, 2].
        val nextArray = IntArray(pattern.length).apply {
            val lastIndex = pattern.length -1
            for (i in 0..lastIndex) {
                if (i == 0) {
                    this[0] = 0
                } else {
                    val subPattern = pattern.substring(0, i + 1)
                    prefixes.clear()
                    for (j in 1 until subPattern.length) {
                        prefixes.add(subPattern.substring(0, j))
                    }
                    suffixes.clear()
                    for (j in 1 until subPattern.length) {
                        suffixes.add(subPattern.substring(j, subPattern.length))
                    }
                    // Keeps prefixes that also occur as suffixes, still shortest first, so the
                    // last one is the longest.
                    prefixes.retainAll(suffixes)
                    if (prefixes.size == 0) {
                        this[i] = 0
                    } else {
                        this[i] = prefixes[prefixes.size - 1].length
                    }
                }
            }
        }

        var i = 0
        while (i < data.length) {
            // 多少字符匹配
            var count = 0
            for (j in pattern.indices) {
                if ((i + j) >= data.length) break
                if (data[i + j] == pattern[j]) {
                    count++

                    if (j == pattern.length - 1) return true
                } else {
                    break
                }
            }

            // Comparison restarts at pattern index 0 after each shift; for data "abaabab" and
            // "abab", 3 matches at 0 shift by 3 - 1 to index 2, one match there shifts by 1, and
            // index 3 matches fully.
            i += if (count == 0) {
                1
            } else {
                // 按部分匹配表移动
                count - nextArray[count - 1]
            }

            if (i > data.length) break
        }
        return false
    }
}
