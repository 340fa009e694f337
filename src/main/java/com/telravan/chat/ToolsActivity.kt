package com.telravan.chat

/** Tools, opened from the list's menu: a header with the back control and the title. */
class ToolsActivity : MenuScreenActivity() {
    override fun buildUI() {
        screen(getString(R.string.menu_tools))
    }
}
