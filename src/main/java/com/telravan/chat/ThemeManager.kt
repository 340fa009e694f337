package com.telravan.chat

import android.content.Context

/**
 * Theme manager — switches between the app themes and supplies their colors.
 *
 * Usage:
 *   ThemeManager.load(context)       // restore the saved theme
 *   ThemeManager.currentTheme         // read-only current theme
 *   ThemeManager.toggle(context)      // switch to the next theme & persist
 *   ThemeManager.getChatBgColor()     // color helpers...
 */
object ThemeManager {

    /**
     * load and toggle must use the same prefs file ("openclaw") and this key, or the saved theme
     * is not found.
     */
    private const val PREF_KEY = "openclaw_theme"

    /**
     * Process-wide state; it stays OPENCLAW until load runs.
     */
    var currentTheme: AppTheme = AppTheme.OPENCLAW
        private set

    fun load(context: Context) {
        val saved = context.getSharedPreferences("openclaw", Context.MODE_PRIVATE)
            .getString(PREF_KEY, "default") ?: "default"
        // A saved value that matches no theme id falls back to OPENCLAW.
        currentTheme = AppTheme.entries.firstOrNull { it.id == saved } ?: AppTheme.OPENCLAW
    }

    fun toggle(context: Context): AppTheme {
        // Cycles through the themes in declaration order and wraps. With two themes, index 1 gives
        // (1 + 1) % 2 = 0.
        val idx = (AppTheme.entries.indexOf(currentTheme) + 1) % AppTheme.entries.size
        currentTheme = AppTheme.entries[idx]
        context.getSharedPreferences("openclaw", Context.MODE_PRIVATE)
            .edit().putString(PREF_KEY, currentTheme.id).apply()
        return currentTheme
    }

    // ── Color helpers ──

    fun getAccentColor(): Int = when (currentTheme) {
        // Colors are ARGB literals; toInt keeps the bit pattern, so opaque colors become negative
        // Ints. These when expressions have no else, so a new theme needs a branch in every helper
        // before it compiles.
        AppTheme.OPENCLAW -> 0xFF7C3AED.toInt()
        AppTheme.TELEGRAM -> 0xFF168ACD.toInt()
    }

    fun getChatBgColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF0F0A1A.toInt()
        AppTheme.TELEGRAM -> 0xFFC8D3DB.toInt()
    }

    fun getHeaderBgColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1A1225.toInt()
        AppTheme.TELEGRAM -> 0xFF517DA2.toInt()
    }

    fun getHeaderTextColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFF0EDF5.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    fun getStatusBarColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF0F0A1A.toInt()
        AppTheme.TELEGRAM -> 0xFF436B91.toInt()
    }

    fun getInputBgColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1A1225.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    fun getInputFieldBgColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF241A33.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    fun getInputTextColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFF0EDF5.toInt()
        AppTheme.TELEGRAM -> 0xFF000000.toInt()
    }

    fun getUserBubbleColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF7C3AED.toInt()
        AppTheme.TELEGRAM -> 0xFFEEFfDE.toInt()
    }

    fun getBotBubbleColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1E1530.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    fun getUserTextColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFFFFFFF.toInt()
        AppTheme.TELEGRAM -> 0xFF000000.toInt()
    }

    fun getBotTextColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFF0EDF5.toInt()
        AppTheme.TELEGRAM -> 0xFF000000.toInt()
    }

    fun getUserTimeColor(): Int = when (currentTheme) {
        // Alpha 0x80 is 128 of 255, about 50% opaque white.
        AppTheme.OPENCLAW -> 0x80FFFFFF.toInt()
        AppTheme.TELEGRAM -> 0xFF6DC264.toInt()
    }

    fun getBotTimeColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF6B5F7A.toInt()
        AppTheme.TELEGRAM -> 0xFFA1AAB3.toInt()
    }

    fun getDateSepColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF6B5F7A.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    fun getStatusOnlineColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF22C55E.toInt()
        AppTheme.TELEGRAM -> 0xFF168ACD.toInt()
    }

    fun getTypingDotsColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF6B5F7A.toInt()
        AppTheme.TELEGRAM -> 0xFF8D99A4.toInt()
    }

    fun getSettingsBgColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF0F0A1A.toInt()
        AppTheme.TELEGRAM -> 0xFFF0F0F0.toInt()
    }

    fun getSettingsItemBgColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1A1225.toInt()
        AppTheme.TELEGRAM -> 0xFFFFFFFF.toInt()
    }

    fun getSettingsTextColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFFF0EDF5.toInt()
        AppTheme.TELEGRAM -> 0xFF000000.toInt()
    }

    fun getSettingsSectionColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF6B5F7A.toInt()
        AppTheme.TELEGRAM -> 0xFF168ACD.toInt()
    }

    fun getLoginBgColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF1A0A2E.toInt()
        AppTheme.TELEGRAM -> 0xFFF5F5F5.toInt()
    }

    fun getSecondaryTextColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF9A8CB0.toInt()
        AppTheme.TELEGRAM -> 0xFF8D99A4.toInt()
    }

    // Border / divider colors
    fun getBorderColor(): Int = when (currentTheme) {
        AppTheme.OPENCLAW -> 0xFF2D2240.toInt()
        AppTheme.TELEGRAM -> 0xFFE0E0E0.toInt()
    }
}
