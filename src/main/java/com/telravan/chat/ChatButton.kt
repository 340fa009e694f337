/*
 * Value pair of a button label and its callback string.
 */
package com.telravan.chat

data class ChatButton(
    val text: String,
    val callback: String
)
