/*
 * Keeps the chosen text size in memory and in private preferences; until load runs, scaled uses
 * the medium multiplier.
 */
package com.telravan.chat

import android.content.Context

object FontManager {
    private const val PREF_KEY = "openclaw_font_size"
    var currentSize: FontSize = FontSize.MEDIUM
        private set

    fun load(context: Context) {
        val prefs = context.getSharedPreferences("openclaw", Context.MODE_PRIVATE)
        val saved = prefs.getString(PREF_KEY, "medium") ?: "medium"
        // An unknown or missing saved id falls back to medium.
        currentSize = FontSize.entries.find { it.id == saved } ?: FontSize.MEDIUM
    }

    fun cycle(context: Context): FontSize {
        // Steps to the next size in declaration order, wrapping from large (index 2) back to small
        // (index 0).
        val idx = (FontSize.entries.indexOf(currentSize) + 1) % FontSize.entries.size
        currentSize = FontSize.entries[idx]
        context.getSharedPreferences("openclaw", Context.MODE_PRIVATE)
            .edit().putString(PREF_KEY, currentSize.id).apply()
        return currentSize
    }

    fun scaled(baseSp: Float): Float = baseSp * currentSize.multiplier
}
