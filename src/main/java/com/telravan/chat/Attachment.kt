/*
 * Value holder for an attachment's type, data, filename and MIME type.
 */
package com.telravan.chat

data class Attachment(
    val type: String,
    val data: String,
    val filename: String,
    val mimeType: String
)
