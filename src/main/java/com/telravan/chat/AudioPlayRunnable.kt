/*
 * Defers MessageAdapter.playAudio until this Runnable is run, forwarding the audio source string
 * and all captured state unchanged.
 */
package com.telravan.chat

import android.content.Context
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AudioPlayRunnable(
    val src: String,
    val current: Ref.ObjectRef<Any?>,
    val message: ChatMessage,
    val button: Button,
    val playing: Ref.BooleanRef,
    val downloading: Ref.BooleanRef,
    val spans: List<*>,
    val adapter: MessageAdapter,
    val context: Context,
    val index: Int,
    val textView: TextView,
    val start: Int,
    val end: Int
) : Runnable {
    override fun run() {
        // The three Ref arguments are passed as holders, so playAudio can flip playing or
        // downloading and replace current for every callback sharing them.
        MessageAdapter.playAudio(src, current, message, button, playing, downloading, spans, adapter, context, index, textView, start, end)
    }
}
