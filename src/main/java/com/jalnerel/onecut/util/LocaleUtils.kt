/*
 * Reads the app's current locale from OneCut's resources and matches device locales against the
 * supported tags in R.array.b. localeTag and languageCode both go through resolveLocale, which on
 * Android N and later takes the first locale in the configuration's list. findBestLocale scans the
 * caller's list in order and turns the chosen tag into a Locale, or returns null when no tag
 * starts with any of those languages.
 */
package com.jalnerel.onecut.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import com.syretor.android.framework.util.Absent
import com.syretor.android.framework.util.Present
import com.jalnerel.onecut.OneCut
import com.picas.onecut.R
import java.util.Locale

object LocaleUtils {

    val localeTag: String
        get() {
            val configuration: Configuration = appResources.configuration
            val locale: Locale = configuration.resolveLocale()
            // An empty country yields Present(language), so an "fr" locale gives "fr". A non-empty
            // country yields Absent, which builds a lowercase pair, so en-US gives "en_us".
            val localeTag: String = locale.country.isEmpty().let {
                when (it) {
                    true -> {
                        Present(locale.language)
                    }
                    else -> {
                        Absent
                    }
                }
            }.let {
                when (it) {
                    is Absent -> {
                        StringBuilder().
                                append(locale.language.lowercase()).
                                append('_').
                                append(locale.country.lowercase()).toString()
                    }
                    is Present<*> -> {
                        it.value as String
                    }
                }
            }
            return localeTag
        }

    val languageCode: String
        get() {
            val configuration: Configuration = appResources.configuration
            val locale: Locale = configuration.resolveLocale()
            return locale.language
        }

    private fun Configuration.resolveLocale(): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // LocaleList.get returns null for an empty list, so the single locale field is used
            // instead.
            locales.get(0) ?: locale
        } else {
            locale
        }
    }

    private val appResources: Resources
        get() = OneCut.context.resources

    fun findBestLocale(context: Context, locales: List<Locale>): Locale? {
        var appLocaleTag = ""
        for (locale in locales) {

            val localeLanguage = locale.language
            val localeCountry = locale.country.lowercase()

            // endsWith compares against the lowercased country, so only tags with a lowercase
            // suffix match exactly. An empty country makes endsWith("") true, so the first tag
            // whose prefix matches the language is taken.
            for (localeTag in context.resources.getStringArray(R.array.b)) {
                if (localeTag.startsWith(localeLanguage)) {
                    // Exact match: language and country match. e.g "zh_TW"
                    if (localeTag.endsWith(localeCountry)) {
                        appLocaleTag = localeTag
                        break
                    }
                    // Inexact match: language matches, the last one found is kept.
                    appLocaleTag = localeTag

                }
            }

            // The search ends at the first device locale that matched any tag, and later locales
            // are not tried.
            if (appLocaleTag.isNotEmpty()) {
                break
            }
        }

        if (appLocaleTag.isEmpty()) {
            return null
        }

        // For example, "pt_br" splits into ["pt","br"] and gives Locale("pt","BR"), while "de"
        // stays one piece and gives Locale("de","").
        val language = appLocaleTag
                .split("_")
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

        return Locale(
                if (language.size == 1) appLocaleTag else language[0],
                if (language.size == 1) "" else language[1].uppercase())
    }

}
