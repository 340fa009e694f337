package com.telravan.chat

import android.widget.Toast

/** Personality: the bot's name, description, gender, language and style, kept in the app's prefs. */
class BotCustomizeActivity : MenuScreenActivity() {

    override fun buildUI() {
        val column = screen(getString(R.string.bot_customize_title))
        column.section(getString(R.string.bot_name_section))
        val name = column.input(prefs.getString("bot_name", "") ?: "", getString(R.string.bot_name_hint))
        column.section(getString(R.string.bot_description_section))
        val description = column.input(prefs.getString("bot_description", "") ?: "", getString(R.string.bot_description_hint))
        column.section(getString(R.string.bot_gender_section))
        val gender = column.choice(listOf(getString(R.string.bot_gender_male), getString(R.string.bot_gender_female)),
            prefs.getInt("bot_gender", 0))
        column.section(getString(R.string.bot_language_section))
        val language = column.input(prefs.getString("bot_language", "") ?: "")
        column.section(getString(R.string.bot_style_section))
        val style = column.choice(STYLES.map(::getString), prefs.getInt("bot_style", 0))
        column.button(getString(R.string.btn_save)) {
            val newName = name.text.toString().trim()
            if (newName.isEmpty()) {
                Toast.makeText(this, R.string.bot_save_error, Toast.LENGTH_SHORT).show()
                return@button
            }
            prefs.edit().putString("bot_name", newName).putString("bot_description", description.text.toString().trim())
                .putInt("bot_gender", gender.selectedIndex).putString("bot_language", language.text.toString().trim())
                .putInt("bot_style", style.selectedIndex).apply()
            Toast.makeText(this, R.string.bot_settings_saved, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        val STYLES = listOf(R.string.bot_style_1, R.string.bot_style_2, R.string.bot_style_3, R.string.bot_style_4,
            R.string.bot_style_5, R.string.bot_style_6, R.string.bot_style_7, R.string.bot_style_8,
            R.string.bot_style_9, R.string.bot_style_10)
    }
}
