package com.telravan.chat

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the language chosen in Settings to a context. An empty choice means the system default,
 * and the context is then returned unchanged.
 */
object LocaleHelper {
    private const val PREF_KEY = "openclaw_language"

    /** The languages the app ships strings for; "" stands for the system default. */
    val LANGUAGES = listOf("", "en")

    fun getLanguage(context: Context): String =
        context.getSharedPreferences("openclaw", Context.MODE_PRIVATE).getString(PREF_KEY, "") ?: ""

    fun setLanguage(context: Context, language: String) {
        context.getSharedPreferences("openclaw", Context.MODE_PRIVATE)
            .edit().putString(PREF_KEY, language).apply()
    }

    fun wrap(context: Context): Context {
        val language = getLanguage(context)
        if (language.isEmpty()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(config)
    }
}
