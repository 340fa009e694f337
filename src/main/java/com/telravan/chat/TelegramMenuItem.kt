package com.telravan.chat

/**
 * Telegram 风格菜单项
 */
data class TelegramMenuItem(
    val icon: String,      // 图标
    val label: String,     // 标签
    val action: () -> Unit // 点击回调
)
