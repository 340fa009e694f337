/*
 * Defers MessageAdapter.applySpanText until run, passing the shared current and playing Refs so it
 * reads their state at run time, not at creation.
 */
package com.telravan.chat

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SpanTextRunnable(
    val current: Ref.ObjectRef<Any?>,
    val start: Int,
    val end: Int,
    val index: Int,
    val spans: List<*>,
    val textView: TextView,
    val playing: Ref.BooleanRef,
    val adapter: MessageAdapter,
    val context: Context
) : Runnable {
    override fun run() {
        MessageAdapter.applySpanText(current, start, end, index, spans, textView, playing, adapter, context)
    }
}
