/*
 * Checks the login form's local checks, the list screen's redirect to login without credentials,
 * and the structure of VasyaFaceGenerator's prompts. The login test points server_url at a
 * MockWebServer, so any request would be counted; zero requests shows that the checks stop bad
 * input locally. The generator test matches one prompt against a fixed sentence pattern. It also
 * finds the generator's list fields by reflection and checks that their sizes multiply to
 * totalCombinations().
 */
package com.telravan.chat

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginFormAndFaceGeneratorTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun loginRejectsBadEmailAndShortPasswordWithoutSending() {
        MockWebServer().use { server ->
            server.start()
            // The prefs are written before the activity starts, so LoginActivity reads this URL.
            ctx.getSharedPreferences("openclaw", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.url("/").toString().trimEnd('/')).commit()
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            assertEquals(R.style.Theme_OpenClawChat, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
            val views = allViews(activity.window.decorView)
            assertTrue(views.any { it is TextView && it.text == ctx.getString(R.string.login_title) })
            // Visible inputs in view-tree order: [0] is the email and [1] is the password.
            val inputs = views.filterIsInstance<EditText>().filter { it.visibility == View.VISIBLE }
            val signIn = views.filterIsInstance<Button>().first { it.text == ctx.getString(R.string.login_sign_in) }
            // The error label is taken as the last TextView in allViews' order.
            val error = views.filterIsInstance<TextView>().last()

            // The email without an @ fails before the password is checked.
            inputs[0].setText("no-at-sign"); inputs[1].setText("secret123")
            signIn.performClick()
            assertEquals(ctx.getString(R.string.login_error_email), error.text.toString())

            // A valid email with a five-character password fails on the password.
            inputs[0].setText("a@b.c"); inputs[1].setText("12345")
            signIn.performClick()
            assertEquals(ctx.getString(R.string.login_error_password), error.text.toString())
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(0, server.requestCount)
        }
    }

    @Test
    fun conversationListWithoutCredentialsGoesToLogin() {
        val activity = Robolectric.buildActivity(ConversationListActivity::class.java).setup().get()
        // Without stored credentials the list starts LoginActivity and finishes itself.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun faceGeneratorUsesTheStyleAndEveryPool() {
        val prompt = VasyaFaceGenerator.generatePrompt(3)
        val style = VasyaFaceGenerator.STYLE_BASES[3]
        // \Q…\E matches the style text literally. Each [^,]+ or [^.]+ stands for one pick from a
        // pool.
        val pattern = Regex("Portrait of a .+ \\d+-year-old male named iBot, \\Q$style\\E type\\. " +
            "[^,]+ face, [^,]+ skin, [^,]+ eyes, [^,]+ eyebrows, [^,]+ nose, [^.]+\\. [^,]+ hair, [^.]+\\. " +
            "[^,]+, [^.]+\\. Digital art, avatar style, circular crop, vibrant colors, high quality, detailed face\\.")
        assertTrue(prompt, pattern.matches(prompt))

        // Every List field of the generator counts as a pool. Sizes are kept as Long so the
        // product can't overflow Int.
        val pools = VasyaFaceGenerator::class.java.declaredFields
            .filter { List::class.java.isAssignableFrom(it.type) }
            .map { it.isAccessible = true; (it.get(VasyaFaceGenerator) as List<*>).size.toLong() }
        assertEquals(14, pools.size)
        // totalCombinations() must equal the product of all 14 pool sizes.
        assertEquals(pools.reduce(Long::times), VasyaFaceGenerator.totalCombinations())
    }

    /**
     * Collects views depth-first, each parent before its children, which fixes the order that
     * first() and last() rely on above.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
}
