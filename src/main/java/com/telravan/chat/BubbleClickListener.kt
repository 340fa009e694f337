/*
 * Click listener for a message bubble that forwards the click, with the clicked view, to
 * MessageAdapter.onBubbleClick.
 */
package com.telravan.chat

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * startX and startY are FloatRefs, so onBubbleClick reads their values at click time rather than
 * at construction.
 */
class BubbleClickListener(
    val adapter: MessageAdapter,
    val context: Context,
    val layout: LinearLayout,
    val message: ChatMessage,
    val index: Int,
    val name: String,
    val url: String,
    val startX: Ref.FloatRef,
    val startY: Ref.FloatRef
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MessageAdapter.onBubbleClick(adapter, context, layout, message, index, name, url, startX, startY, view)
    }
}
