/*
 * Calls unpin when pinned and pin otherwise; a null action listener makes it do nothing.
 */
package com.telravan.chat

class TogglePinAction(private val pinned: Boolean, private val adapter: MessageAdapter, private val msg: ChatMessage) : () -> Unit {
    override fun invoke() {
        if (pinned) adapter.actionListener?.onUnpin(msg) else adapter.actionListener?.onPin(msg)
    }
}
