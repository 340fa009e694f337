/*
 * Two selectable themes, each with an identifier string and display name.
 */
package com.telravan.chat

enum class AppTheme(val id: String, val displayName: String) {
    OPENCLAW("default", "OpenClaw"),
    TELEGRAM("telegram", "Telegram")
}
