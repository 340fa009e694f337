/*
 * Defers MessageAdapter.startAudioPlayback until run, forwarding the source, the views to update
 * and the span bounds start and end.
 */
package com.telravan.chat

import android.content.Context
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AudioPlaybackStartRunnable(
    val context: Context,
    val src: String,
    val adapter: MessageAdapter,
    val current: Ref.ObjectRef<Any?>,
    val button: Button,
    val playing: Ref.BooleanRef,
    val mediaPlayer: Ref.ObjectRef<Any?>,
    val message: ChatMessage,
    val downloading: Ref.BooleanRef,
    val spans: List<*>,
    val index: Int,
    val textView: TextView,
    val start: Int,
    val end: Int
) : Runnable {
    override fun run() {
        // mediaPlayer is a Ref holder rather than a player, so a value set into it by
        // startAudioPlayback is seen by every callback sharing that Ref.
        MessageAdapter.startAudioPlayback(context, src, adapter, current, button, playing, mediaPlayer, message, downloading, spans, index, textView, start, end)
    }
}
