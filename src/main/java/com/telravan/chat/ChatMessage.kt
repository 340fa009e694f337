/*
 * Holds one chat entry; the defaults give a delivered text message, and only status is
 * reassignable.
 */
package com.telravan.chat

import org.json.JSONObject

/**
 * createdAt defaults to the current time in whole epoch seconds, not milliseconds.
 */
data class ChatMessage(
    val id: String,
    val role: String,
    val content: String,
    val contentType: String = "text",
    val createdAt: Long = System.currentTimeMillis() / 1000,
    val metadata: JSONObject? = null,
    var status: String = "delivered",
    val isDateSeparator: Boolean = false,
    val isHourglass: Boolean = false,
    val isTypingIndicator: Boolean = false,
    val attachments: List<MessageAttachment>? = null,
    val buttons: List<ChatButton>? = null
)
