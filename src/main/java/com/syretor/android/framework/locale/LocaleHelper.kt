/*
 * Gives back a context whose configuration uses a locale picked by the caller's supplier from the
 * current locales. On API 24 and later it returns a new configuration context; below that it
 * changes the given context's resources in place and returns that same context.
 */
package com.syretor.android.framework.locale

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import java.util.Locale

class LocaleHelper {

    companion object {

        @TargetApi(Build.VERSION_CODES.N)
        fun wrapContext(context: Context?, localeSupplier: ((Context, List<Locale>) -> Locale?)?): Context? {
            // With no context or no supplier, the input is returned as is.
            if (context == null || localeSupplier == null)
                return context

            val configuration = context.resources.configuration
            val locale: Locale?
            val availableLocales = mutableListOf<Locale>()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Copies every configured locale, in list order, so the supplier can choose among
                // them.
                for (index in 0 until configuration.locales.size()) {
                    val myLocale = configuration.locales[index]
                    availableLocales.add(myLocale)
                }
                // A null choice returns the original context unchanged.
                locale = localeSupplier.invoke(context, availableLocales) ?: return context
                configuration.setLocale(locale)
                return context.createConfigurationContext(configuration)
            } else {
                val myLocal = configuration.locale
                availableLocales.add(myLocal)
                // Before API 24 the supplier sees only the single configured locale.
                locale = localeSupplier.invoke(context, availableLocales)
                if (locale != null) {
                    configuration.locale = locale
                    context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
                }
            }
            return context
        }
    }

}
