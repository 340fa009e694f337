package com.telravan.chat

import android.content.Context
import android.media.MediaPlayer
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Forwards MediaPlayer completion to MessageAdapter; playing and current are shared Refs, so changes
 * made there reach every callback holding them.
 */
class AudioCompletionListener(
    val button: Button,
    val playing: Ref.BooleanRef,
    val message: ChatMessage,
    val spans: List<*>,
    val adapter: MessageAdapter,
    val context: Context,
    val index: Int,
    val current: Ref.ObjectRef<Any?>,
    val textView: TextView
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer?) {
        MessageAdapter.onAudioCompletion(button, playing, message, spans, adapter, context, index, current, textView, player)
    }
}
