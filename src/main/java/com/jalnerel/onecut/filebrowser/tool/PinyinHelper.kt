package com.jalnerel.onecut.filebrowser.tool

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * Pinyin of Chinese names for the local music search (pinyin4j).
 */
class PinyinHelper {
    companion object Companion {
        private val instanceLazy: Lazy<PinyinHelper> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PinyinHelper() }

        fun getInstance(): PinyinHelper = instanceLazy.value
    }

    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    /**
     * True when the text holds at least one Han character.
     */
    fun isChinese(text: String): Boolean = text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }

    /**
     * Each Han character becomes its first toneless lowercase reading, joined without spaces
     * ("音乐" gives "yinyue"); other characters are kept, lowercased.
     */
    fun toPinyin(text: String): String {
        val builder = StringBuilder()
        for (c in text) {
            val readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format)
            builder.append(if (readings.isNullOrEmpty()) c.lowercaseChar().toString() else readings[0])
        }
        return builder.toString()
    }
}
