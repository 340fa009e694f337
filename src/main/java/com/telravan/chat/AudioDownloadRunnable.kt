/*
 * Defers MessageAdapter.downloadAudio to whatever runs this Runnable, passing every captured
 * argument through unchanged.
 */
package com.telravan.chat

import android.content.Context
import android.widget.Button
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * downloading, playing and current are shared Ref holders, so changes made by downloadAudio are
 * seen by every other callback holding the same Refs.
 */
class AudioDownloadRunnable(
    val file: File,
    val button: Button,
    val downloading: Ref.BooleanRef,
    val current: Ref.ObjectRef<Any?>,
    val message: ChatMessage,
    val playing: Ref.BooleanRef,
    val spans: List<*>,
    val adapter: MessageAdapter,
    val context: Context,
    val index: Int,
    val textView: TextView,
    val start: Int,
    val end: Int
) : Runnable {
    override fun run() {
        MessageAdapter.downloadAudio(file, button, downloading, current, message, playing, spans, adapter, context, index, textView, start, end)
    }
}
