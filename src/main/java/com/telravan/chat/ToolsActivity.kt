package com.telravan.chat

/** Tools: the first commit gives it only its title. */
class ToolsActivity : MenuScreenActivity() {
    override fun buildUI() {
        screen(getString(R.string.menu_tools))
    }
}
