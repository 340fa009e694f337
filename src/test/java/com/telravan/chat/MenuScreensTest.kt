/*
 * Robolectric tests check the screens opened from the conversation list's menu: settings, profile,
 * bot personality, gallery and tools. Before each test, signIn registers a user on a fresh stub
 * server and keeps the intent for the list. fromMenu builds the list from that intent, opens its
 * "≡" dialog, taps the labelled entry and builds whatever activity the list then started. value
 * and tap find a row by its label text, then read the row's second child or click the row. Saved
 * values are checked by opening a screen from the menu again, so a check passes only when the
 * screen stores what it saved.
 */
package com.telravan.chat

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class MenuScreensTest {

    private lateinit var server: ChatServer
    /**
     * This is the list intent from register, which every fromMenu call reuses.
     */
    private lateinit var listIntent: Intent

    @Before fun signIn() {
        server = ChatServer().start()
        listIntent = register(server)
    }
    @After fun stopServer() = server.close()

    /** Opens a screen the way the conversation list's menu does. */
    private fun <T : Activity> fromMenu(label: Int, screen: Class<T>): T {
        val list = Robolectric.buildActivity(ConversationListActivity::class.java, listIntent).setup().get()
        // The list's "≡" text opens the menu dialog.
        list.textView("\u2261").performClick()
        (views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
            .first { it.text == ctx.getString(label) }.parent as android.view.View).performClick()
        // Building from the intent the tap fired gives the screen the same extras the list passed.
        return Robolectric.buildActivity(screen, shadowOf(list).nextStartedActivity).setup().get()
    }

    /** The value shown beside a row's label. */
    private fun value(screen: Activity, label: Int) =
        ((screen.textView(ctx.getString(label)).parent as LinearLayout).getChildAt(1) as TextView).text.toString()

    /**
     * The click goes to the whole row that contains the label, not to the label itself.
     */
    private fun tap(screen: Activity, label: Int) = (screen.textView(ctx.getString(label)).parent as LinearLayout).performClick()

    @Test
    fun themeFontAndLanguageChangeAndHoldAfterARestart() {
        // The controller is built now with explicit extras, but it is only set up after the
        // restart, so it reads the prefs written by the first screen.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(ctx, SettingsActivity::class.java).putExtra("user_name", "alice").putExtra("server_url", server.url))
        fromMenu(R.string.menu_settings, SettingsActivity::class.java).let {
            assertEquals("alice", value(it, R.string.settings_user))
            assertEquals(server.url, value(it, R.string.settings_server))
            // One tap moves each setting to its next value: the theme becomes "Telegram" and the
            // font size "Large".
            tap(it, R.string.settings_theme)
            assertEquals("Telegram", value(it, R.string.settings_theme))
            tap(it, R.string.settings_font_size)
            assertEquals("Large", value(it, R.string.settings_font_size))
            tap(it, R.string.settings_language)
        }
        // Started again: every screen loads the theme, font size and language from the prefs.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Because a session is saved, login starts the list at once, and the test follows that
        // intent.
        val list = Robolectric.buildActivity(ConversationListActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals(AppTheme.TELEGRAM, ThemeManager.currentTheme)
        assertEquals(FontSize.LARGE, FontManager.currentSize)
        // The language chosen earlier is applied to the list's resources as the English locale.
        assertEquals(Locale("en"), list.resources.configuration.locales[0])
        val settings = controller.setup().get()
        assertEquals("English", value(settings, R.string.settings_language))
        assertEquals("1.0", value(settings, R.string.settings_version))
    }

    @Test
    fun profileAndPersonalityAreSavedAndShownAgain() {
        var profile = fromMenu(R.string.menu_profile, ProfileActivity::class.java)
        var inputs = views(profile).filterIsInstance<EditText>()
        assertEquals("alice", inputs[0].text.toString())
        // A name made only of a space is rejected with save_error, and no profile_name pref is
        // written.
        inputs[0].setText(" ")
        profile.textView(ctx.getString(R.string.btn_save)).performClick()
        assertEquals(ctx.getString(R.string.save_error), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("profile_name"))
        // The first two inputs are the name and the age, and they are read back in the same order.
        inputs[0].setText("Alice"); inputs[1].setText("30")
        views(profile).filterIsInstance<RadioButton>().first { it.text == ctx.getString(R.string.bot_gender_female) }.isChecked = true
        profile.textView(ctx.getString(R.string.btn_save)).performClick()
        assertEquals(ctx.getString(R.string.saved_ok), ShadowToast.getTextOfLatestToast())
        profile = fromMenu(R.string.menu_profile, ProfileActivity::class.java)
        inputs = views(profile).filterIsInstance<EditText>()
        assertEquals(listOf("Alice", "30"), inputs.map { it.text.toString() })
        assertTrue(views(profile).filterIsInstance<RadioButton>().first { it.text == ctx.getString(R.string.bot_gender_female) }.isChecked)

        var bot = fromMenu(R.string.menu_personality, BotCustomizeActivity::class.java)
        // Saving with empty fields writes no bot_name.
        bot.textView(ctx.getString(R.string.btn_save)).performClick()
        assertFalse(prefs.contains("bot_name"))
        // zip fills only the first three EditTexts, in order, and leaves any others untouched.
        views(bot).filterIsInstance<EditText>().zip(listOf("Vasya", "A helper", "English")).forEach { (e, t) -> e.setText(t) }
        views(bot).filterIsInstance<RadioButton>().first { it.text == ctx.getString(R.string.bot_style_10) }.isChecked = true
        bot.textView(ctx.getString(R.string.btn_save)).performClick()
        assertEquals(ctx.getString(R.string.bot_settings_saved), ShadowToast.getTextOfLatestToast())
        bot = fromMenu(R.string.menu_personality, BotCustomizeActivity::class.java)
        assertEquals(listOf("Vasya", "A helper", "English"), views(bot).filterIsInstance<EditText>().map { it.text.toString() })
        assertTrue(views(bot).filterIsInstance<RadioButton>().first { it.text == ctx.getString(R.string.bot_style_10) }.isChecked)
    }

    @Test
    fun galleryListsFiltersAndShares() {
        // The image goes in through MediaCache and the PDF is written straight into its download
        // location; the gallery must list both.
        MediaCache.cacheMedia(ctx, "${server.url}/api/media/uploads/pic.png", ByteArray(2048))
        DownloadTracker.fileFor(ctx, "${server.url}/api/media/uploads/report.pdf", "report.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        val gallery = fromMenu(R.string.menu_gallery, GalleryActivity::class.java)
        // Gallery rows are told apart from the other texts by their emoji prefix.
        fun rows() = texts(gallery).filter { it.startsWith("🖼️") || it.startsWith("📄") }
        assertEquals(setOf("🖼️  pic.png", "📄  report.pdf"), rows().toSet())
        // 2048 bytes are shown as "2.0 KB".
        assertEquals("2.0 KB", ((gallery.textView("🖼️  pic.png").parent as LinearLayout).getChildAt(1) as TextView).text.toString())
        gallery.textView(ctx.getString(R.string.gallery_filter_images)).performClick()
        assertEquals(listOf("🖼️  pic.png"), rows())
        gallery.textView(ctx.getString(R.string.gallery_filter_videos)).performClick()
        // The videos filter matches nothing here, so the list is empty and the empty text shows.
        assertEquals(emptyList<String>(), rows())
        assertTrue(ctx.getString(R.string.gallery_empty) in texts(gallery))
        gallery.textView(ctx.getString(R.string.gallery_filter_all)).performClick()
        (gallery.textView("📄  report.pdf").parent as LinearLayout).performClick()
        // Item 1 of the file's dialog is the one that leads to an ACTION_SEND chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val chooser = shadowOf(gallery).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream URI must end with the file name.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString().endsWith("/report.pdf"))
    }

    @Test
    fun toolsOpensWithItsTitle() {
        val tools = fromMenu(R.string.menu_tools, ToolsActivity::class.java)
        assertTrue(ctx.getString(R.string.menu_tools) in texts(tools))
    }
}
