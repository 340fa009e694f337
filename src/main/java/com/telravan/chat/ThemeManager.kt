/*
 * Holds the process-wide current theme, restores it from and saves it to the "openclaw" shared
 * preferences, and maps it to ARGB color ints. load should run before the color getters are read;
 * until then currentTheme stays at its OPENCLAW initial value. toggle moves to the next enum entry
 * and persists its id. Every color property is a computed getter, so a read after load or toggle
 * reflects the new theme with no cache to refresh.
 */
package com.telravan.chat

import android.content.Context

/**
 * Theme manager — switches between the app themes and supplies their colors.
 *
 * Usage:
 *   ThemeManager.load(context)       // restore the saved theme
 *   ThemeManager.currentTheme         // read-only current theme
 *   ThemeManager.toggle(context)      // switch to the next theme & persist
 *   ThemeManager.chatBgColor          // color helpers...
 */
object ThemeManager {

    /**
     * This is the key for the theme id string. load and toggle both use it with the same
     * preferences file name, so the two must stay in step.
     */
    private const val PREF_KEY = "openclaw_theme"

    /**
     * The OPENCLAW starting value gives the color getters a defined palette even if load was never
     * called. The private setter means only load and toggle change it.
     */
    var currentTheme: AppTheme = AppTheme.OPENCLAW
        private set

    fun load(context: Context) {
        val saved = context.getSharedPreferences("openclaw", Context.MODE_PRIVATE)
            .getString(PREF_KEY, "default") ?: "default"
        // A missing preference reads as "default", and any stored value that matches no entry's id
        // leaves OPENCLAW selected.
        currentTheme = AppTheme.entries.firstOrNull { it.id == saved } ?: AppTheme.OPENCLAW
    }

    fun toggle(context: Context): AppTheme {
        // This cycles through the entries in declaration order and wraps with modulo. With the two
        // entries the when blocks below cover, index 1 gives (1 + 1) % 2 = 0, which is back to the
        // first entry.
        val idx = (AppTheme.entries.indexOf(currentTheme) + 1) % AppTheme.entries.size
        currentTheme = AppTheme.entries[idx]
        // apply() writes asynchronously, so the new id is visible in memory at once but may not be
        // on disk yet when toggle returns.
        context.getSharedPreferences("openclaw", Context.MODE_PRIVATE)
            .edit().putString(PREF_KEY, currentTheme.id).apply()
        return currentTheme
    }

    // ── Color helpers ──

    val accentColor: Int get() = when (currentTheme) {
        // Each when has no else branch, so adding an AppTheme entry won't compile until every
        // getter gives it a color. toInt() is needed because hex literals above Int.MAX_VALUE are
        // typed Long; the conversion keeps the same 32 bits as the Int that Android color APIs
        // take.
        AppTheme.OPENCLAW -> 0xFF7C3AED.toInt()
        AppTheme.TELEGRAM -> 0xFF168ACD.toInt()
    }

    val chatBgColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF0F0A1A.toInt()
        AppTheme.TELEGRAM -> 0xFFC8D3DB.toInt()
    }

    val headerBgColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1A1225.toInt()
        AppTheme.TELEGRAM -> 0xFF517DA2.toInt()
    }

    val headerTextColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFF0EDF5.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    val statusBarColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF0F0A1A.toInt()
        AppTheme.TELEGRAM -> 0xFF436B91.toInt()
    }

    val inputBgColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1A1225.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    val inputFieldBgColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF241A33.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    val inputTextColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFF0EDF5.toInt()
        AppTheme.TELEGRAM -> 0xFF000000.toInt()
    }

    val userBubbleColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF7C3AED.toInt()
        AppTheme.TELEGRAM -> 0xFFEEFfDE.toInt()
    }

    val botBubbleColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1E1530.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    val userTextColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFFFFFFF.toInt()
        AppTheme.TELEGRAM -> 0xFF000000.toInt()
    }

    val botTextColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFF0EDF5.toInt()
        AppTheme.TELEGRAM -> 0xFF000000.toInt()
    }

    val userTimeColor: Int get() = when (currentTheme) {
        // This is the only value here whose alpha byte is not 0xFF, so it is the one partly
        // transparent color in these getters.
        AppTheme.OPENCLAW -> 0x80FFFFFF.toInt()
        AppTheme.TELEGRAM -> 0xFF6DC264.toInt()
    }

    val botTimeColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF6B5F7A.toInt()
        AppTheme.TELEGRAM -> 0xFFA1AAB3.toInt()
    }

    val dateSepColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF6B5F7A.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    val statusOnlineColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF22C55E.toInt()
        AppTheme.TELEGRAM -> 0xFF168ACD.toInt()
    }

    val typingDotsColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF6B5F7A.toInt()
        AppTheme.TELEGRAM -> 0xFF8D99A4.toInt()
    }

    val settingsBgColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF0F0A1A.toInt()
        AppTheme.TELEGRAM -> 0xFFF0F0F0.toInt()
    }

    val settingsItemBgColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1A1225.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    val settingsTextColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFF0EDF5.toInt()
        AppTheme.TELEGRAM -> 0xFF000000.toInt()
    }

    val settingsSectionColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF6B5F7A.toInt()
        AppTheme.TELEGRAM -> 0xFF168ACD.toInt()
    }

    val loginBgColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1A0A2E.toInt()
        AppTheme.TELEGRAM -> 0xFFF5F5F5.toInt()
    }

    val secondaryTextColor: Int get() = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF9A8CB0.toInt()
        AppTheme.TELEGRAM -> 0xFF8D99A4.toInt()
    }

    // Border / divider colors
    val borderColor: Int get() = when (currentTheme) {
        // Like the other getters, this value is recomputed on every read, so callers that keep the
        // Int must read it again after toggle to pick up the new theme.
        AppTheme.OPENCLAW -> 0xFF2D2240.toInt()
        AppTheme.TELEGRAM -> 0xFFE0E0E0.toInt()
    }
}
