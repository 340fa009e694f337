/*
 * Ties an integer range to a media type, name and URL.
 */
package com.telravan.chat

data class MediaSpan(val range: IntRange, val type: String, val name: String, val url: String)
