/*
 * Builds the profile screen from saved prefs and writes it back on Save. The name, age and gender
 * fields start from the stored values. Save writes all three together, or nothing when the trimmed
 * name is empty.
 */
package com.telravan.chat

import android.text.InputType
import android.widget.Toast

/** Profile: the signed-in user's name, age and gender, kept in the app's prefs. */
class ProfileActivity : MenuScreenActivity() {

    override fun buildUI() {
        val column = screen(getString(R.string.menu_profile))
        column.section(getString(R.string.profile_name_section))
        // The name falls back from profile_name to user_name, then to an empty field.
        val name = column.input(prefs.getString("profile_name", null) ?: prefs.getString("user_name", "") ?: "",
            getString(R.string.profile_name_hint))
        column.section(getString(R.string.profile_age_section))
        val age = column.input(prefs.getString("profile_age", "") ?: "", getString(R.string.profile_age_hint))
        age.inputType = InputType.TYPE_CLASS_NUMBER
        column.section(getString(R.string.profile_gender_section))
        // The stored int is a position in GENDERS, and 0 means not set, so reordering that list
        // changes the meaning of saved values.
        val gender = column.choice(GENDERS.map(::getString), prefs.getInt("profile_gender", 0))
        column.button(getString(R.string.btn_save)) {
            val newName = name.text.toString().trim()
            if (newName.isEmpty()) {
                Toast.makeText(this, R.string.save_error, Toast.LENGTH_SHORT).show()
                return@button
            }
            // The age is saved as trimmed text and may be empty. apply() writes in the background.
            prefs.edit().putString("profile_name", newName).putString("profile_age", age.text.toString().trim())
                .putInt("profile_gender", gender.selectedIndex).apply()
            Toast.makeText(this, R.string.saved_ok, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        val GENDERS = listOf(R.string.gender_not_set, R.string.bot_gender_male, R.string.bot_gender_female)
    }
}
