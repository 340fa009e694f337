package com.telravan.chat

/**
 * 消息附件模型
 */
data class MessageAttachment(
    val type: String,
    val path: String,
    val mime: String = ""
)
