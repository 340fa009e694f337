package com.telravan.chat

import java.util.Locale

/**
 * Settings: the user and server, and the theme, font size and language, each changed with a tap
 * and shown at once.
 */
class SettingsActivity : MenuScreenActivity() {

    override fun buildUI() {
        val column = screen(getString(R.string.menu_settings))
        column.row(getString(R.string.settings_user), intent.getStringExtra("user_name") ?: "")
        column.row(getString(R.string.settings_server), intent.getStringExtra("server_url") ?: "")
        column.row(getString(R.string.settings_theme), ThemeManager.currentTheme.displayName) {
            ThemeManager.toggle(this)
            buildUI()
        }
        column.row(getString(R.string.settings_font_size), FontManager.currentSize.displayName) {
            FontManager.cycle(this)
            buildUI()
        }
        val languages = LocaleHelper.LANGUAGES
        val language = LocaleHelper.getLanguage(this)
        column.row(getString(R.string.settings_language), languageName(language)) {
            LocaleHelper.setLanguage(this, languages[(languages.indexOf(language) + 1) % languages.size])
            // The new language needs a context wrapped again.
            recreate()
        }
        column.row(getString(R.string.settings_version), packageManager.getPackageInfo(packageName, 0).versionName ?: "")
    }

    /** The language in its own words; the system default is marked with a globe. */
    private fun languageName(tag: String): String =
        if (tag.isEmpty()) "🌐 " + Locale.getDefault().getDisplayLanguage(Locale.getDefault())
        else Locale.forLanguageTag(tag).let { it.getDisplayLanguage(it) }
}
