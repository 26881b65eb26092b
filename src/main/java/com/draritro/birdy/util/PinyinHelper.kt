package com.draritro.birdy.util

import net.sourceforge.pinyin4j.PinyinHelper as Pinyin4j
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/** Pinyin of Chinese names for search: lowercase ASCII, no tones. Other letters and digits stay. */
object PinyinHelper {

    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    /** "麻雀" gives "maque". */
    fun pinyinFull(text: String): String = syllables(text).joinToString("")

    /** "麻雀" gives "mq". */
    fun pinyinInitials(text: String): String = syllables(text).joinToString("") { it.take(1) }

    private fun syllables(text: String): List<String> =
        text.mapNotNull { char ->
            // A character with several readings takes its first one.
            Pinyin4j.toHanyuPinyinStringArray(char, format)?.firstOrNull()
                ?: char.lowercaseChar().takeIf { it in 'a'..'z' || it in '0'..'9' }?.toString()
        }
}
