/*
 * Click listener that opens a file's menu by forwarding the clicked view and all captured state to
 * MessageAdapter.showFileMenu.
 */
package com.telravan.chat

import android.content.Context
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class FileMenuClickListener(
    val expanded: Ref.BooleanRef,
    val context: Context,
    val name: String,
    val nameView: TextView,
    val progressView: CircularProgressView,
    val statusView: TextView,
    val type: String,
    val adapter: MessageAdapter,
    val url: String,
    val card: View,
    val theme: ThemeManager
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // expanded is a shared BooleanRef, so showFileMenu sees the same expanded state on every
        // click and can change it.
        MessageAdapter.showFileMenu(expanded, context, name, nameView, progressView, statusView, type, adapter, url, card, theme, view)
    }
}
