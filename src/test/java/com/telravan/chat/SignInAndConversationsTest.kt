/*
 * Robolectric tests cover sign-in, saved sessions, the conversation list and ApiClient's session
 * renewal against a stub ChatServer. MockWebServer stands in for a closed port and for a reply cut
 * off mid-body. Each test starts a new server and closes it afterwards, and some close it early so
 * the app finds it offline. Most tests first call register, which leaves a signed-in session in
 * prefs and returns the list intent. A list with no conversations opens a new one, so the tests
 * take that started activity before checking anything else. rows lays out the list's RecyclerView
 * and returns its child rows: the first child is the icon text, the second a column that starts
 * with the title.
 */
package com.telravan.chat

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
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
import stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class SignInAndConversationsTest {

    private lateinit var server: ChatServer

    @Before fun startServer() { server = ChatServer().start() }
    @After fun stopServer() = server.close()

    private fun openList(intent: Intent) =
        Robolectric.buildActivity(ConversationListActivity::class.java, intent).setup().get()

    private fun rows(list: ConversationListActivity): List<LinearLayout> {
        // The first RecyclerView in the view tree is taken as the conversation list.
        val recycler = views(list).filterIsInstance<RecyclerView>().first()
        layoutNow(recycler)
        // Only attached children are returned, so rows that are off screen are not counted.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) as LinearLayout }
    }

    private fun rowTitles(list: ConversationListActivity) =
        rows(list).map { ((it.getChildAt(1) as LinearLayout).getChildAt(0) as android.widget.TextView).text.toString() }

    @Test
    fun registerSavesCredentialsAndOpensTheList() {
        val next = register(server)
        assertEquals(ConversationListActivity::class.java.name, next.component?.className)
        assertEquals(server.url, prefs.getString("server_url", ""))
        // The token passed to the list must equal the one stored in prefs.
        assertEquals(next.getStringExtra("session_token"), prefs.getString("session_token", null))
        assertEquals(server.user("alice@example.com")!!.id, prefs.getString("user_id", null))
        assertEquals("alice", next.getStringExtra("user_name"))
    }

    @Test
    fun signInWrongPasswordAndUnreachableServer() {
        register(server)
        // Clearing prefs drops the saved session, so the login screen stays open and sends the
        // form.
        prefs.edit().clear().commit()
        val next = nextStarted(submitLogin(server.url, "alice@example.com", "secret1", register = false))
        assertEquals(ConversationListActivity::class.java.name, next.component?.className)
        assertEquals(next.getStringExtra("session_token"), prefs.getString("session_token", null))

        prefs.edit().clear().commit()
        val wrong = submitLogin(server.url, "alice@example.com", "wrong-password", register = false)
        // The server's error message must be shown word for word.
        waitFor(what = "the server's error") { "Wrong email or password" in texts(wrong) }

        // Starting and then shutting down leaves a URL whose port refuses connections.
        val closed = MockWebServer().apply { start(); shutdown() }
        val offline = submitLogin(closed.url("/").toString().trimEnd('/'), "alice@example.com", "secret1", register = false)
        // prefix is the connection-error text with an empty detail. The check asks for more text
        // after it, which is the actual cause.
        val prefix = ctx.getString(R.string.login_error_connection, "")
        waitFor(what = "the connection error") { texts(offline).any { it.startsWith(prefix) && it.length > prefix.length } }

        // The enqueued reply disconnects in the middle of the body, so reading the response fails
        // after the headers have arrived.
        val cut = MockWebServer().apply { enqueue(MockResponse().setBody(JSONObject().put("ok", true).toString())
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)); start() }
        val dropped = submitLogin(cut.url("/").toString().trimEnd('/'), "alice@example.com", "secret1", register = false)
        waitFor(what = "the error of a reply cut short") { texts(dropped).any { it.startsWith(prefix) && it.length > prefix.length } }
        // This server is shut down here, since stopServer only closes the ChatServer.
        cut.shutdown()
    }

    @Test
    fun savedSessionGoesStraightToTheList() {
        val first = register(server)
        // With a saved session, a second login screen goes straight to the list and finishes.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val next = shadowOf(again).nextStartedActivity
        assertEquals(ConversationListActivity::class.java.name, next.component?.className)
        assertEquals(first.getStringExtra("session_token"), next.getStringExtra("session_token"))
        assertTrue(again.isFinishing)
    }

    @Test
    fun listShowsServerConversationsWithIconsAndTimes() {
        val intent = register(server)
        // The client has an empty app token; it is only used to create conversations with the
        // session from registration.
        val api = ApiClient(server.url, "").apply { setCredentials(intent.getStringExtra("session_token")!!, "", "") }
        var made = 0
        api.createConversation("Travel plans") { made++ }
        api.createConversation("Music ideas") { made++ }
        // The wait lasts until both callbacks have run.
        waitFor { made == 2 }

        val list = openList(intent)
        waitFor(what = "two rows") { rows(list).size == 2 }
        // "Travel plans" gets the ✈️ icon, so its row is found by that icon.
        val row = rows(list).first { (it.getChildAt(0) as android.widget.TextView).text == "✈️" }
        val texts = views(row).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        // A conversation made moments ago shows the "just now" time.
        assertEquals(listOf("✈️", "Travel plans", ctx.getString(R.string.time_just_now)), texts)
        // The loaded list is cached in prefs under cached_conversations, two entries here.
        assertEquals(2, JSONArray(prefs.getString("cached_conversations", "[]")).length())
    }

    @Test
    fun cachedListStaysWhenTheServerFails() {
        val intent = register(server)
        // The cache is seeded with one conversation, and the server is then closed before the list
        // opens.
        prefs.edit().putString("cached_conversations",
            JSONArray().put(JSONObject().put("id", "c1").put("title", "Old chat")).toString()).commit()
        server.close()
        val list = openList(intent)
        // The cached row shows at once and is still there after the offline mark appears.
        assertEquals(listOf("Old chat"), rowTitles(list))
        waitFor(what = "the offline mark") { "📡❌" in texts(list) }
        assertEquals(listOf("Old chat"), rowTitles(list))
    }

    @Test
    fun emptyListCreatesAConversationOrShowsNoNetwork() {
        val intent = register(server)
        val list = openList(intent)
        // The empty list creates a conversation and opens the chat for it.
        val chat = nextStarted(list)
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(server.conversation().id, chat.getStringExtra("conversation_id"))

        Thread.sleep(200)
        waitFor { true }                       // a second load would have answered by now
        // After the pause, exactly one list GET shows the list loaded only once and opened no
        // second chat.
        assertEquals(1, server.requests.count { it == "GET /api/conversations" })
        assertEquals(null, shadowOf(list).nextStartedActivity)
        assertEquals(1, server.user("alice@example.com")!!.conversations.size)
        server.close()
        prefs.edit().remove("cached_conversations").commit()
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(false)
        // With the server closed, the cache removed and no active network, the list shows the
        // no-network text.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = openList(intent)
        waitFor(what = "the no-network text") { ctx.getString(R.string.conversations_no_network) in texts(offline) }
    }

    @Test
    fun newRowTapAndDelete() {
        val intent = register(server)
        val controller = Robolectric.buildActivity(ConversationListActivity::class.java, intent).setup()
        val list = controller.get()
        nextStarted(list)                      // the empty list opened a new conversation
        val user = server.user("alice@example.com")!!
        val count = user.conversations.size
        // ✏️ creates a conversation on the server and opens it.
        list.textView("✏️").performClick()
        val chat = nextStarted(list)
        assertEquals(count + 1, user.conversations.size)
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(user.conversations.last().id, chat.getStringExtra("conversation_id"))
        assertEquals("New conversation", chat.getStringExtra("conversation_title"))
        // The chat intent must carry every one of these extras, and each name is used as the
        // assertion message.
        for (key in listOf("server_url", "cell_url", "app_token", "session_token", "user_id", "user_name", "device_id"))
            assertTrue(key, chat.hasExtra(key))
        // device_id comes from the device_uuid pref.
        assertEquals(prefs.getString("device_uuid", null), chat.getStringExtra("device_id"))

        // Pausing and resuming makes the list load its rows again.
        controller.pause().resume()
        waitFor(what = "the rows") { rows(list).size == count + 1 }
        rows(list)[0].performClick()
        // The top row is the conversation with the latest lastMessageAt.
        assertEquals(user.conversations.sortedByDescending { it.lastMessageAt }[0].id,
            nextStarted(list).getStringExtra("conversation_id"))

        // A long press opens a confirm dialog, and its positive button deletes the conversation on
        // the server and in the list.
        rows(list)[0].performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(what = "the row to go") { rows(list).size == count }
        assertEquals(count, user.conversations.size)
    }

    @Test
    fun menuOpensEachScreenAndLogoutClearsEverything() {
        val intent = register(server)
        val list = openList(intent)
        nextStarted(list)
        val screens = mapOf(R.string.menu_profile to ProfileActivity::class.java, R.string.menu_tools to ToolsActivity::class.java,
            R.string.menu_personality to BotCustomizeActivity::class.java, R.string.menu_gallery to GalleryActivity::class.java,
            R.string.menu_settings to SettingsActivity::class.java)
        for ((label, screen) in screens) {
            list.textView("\u2261").performClick()
            val dialog = ShadowDialog.getLatestDialog()
            (views(dialog.window!!.decorView).filterIsInstance<android.widget.TextView>()
                .first { it.text == ctx.getString(label) }.parent as View).performClick()
            val next = shadowOf(list).nextStartedActivity
            assertEquals(screen.name, next.component?.className)
            // Only the settings screen is checked for the server_url extra.
            if (screen == SettingsActivity::class.java) assertEquals(server.url, next.getStringExtra("server_url"))
        }
        // A message is cached first, so logout has stored data to clear.
        MessageCache(ctx).save(ChatMessage("m1", "user", "hi"), "c1")
        list.textView("\u2261").performClick()
        (views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.widget.TextView>()
            .first { it.text == ctx.getString(R.string.menu_logout) }.parent as View).performClick()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(prefs.all.isEmpty())
        // This passes if the database file is gone or holds no messages.
        assertFalse(File(ctx.getDatabasePath("messages.db").path).exists() && MessageCache(ctx).count() > 0)
    }

    @Test
    fun expiredSessionIsRenewedWithTheAppToken() {
        val intent = register(server)
        val api = ApiClient(server.url, intent.getStringExtra("app_token")!!)
        api.setCredentials(intent.getStringExtra("session_token")!!, "", "")
        var refreshed: String? = null
        api.onTokenRefresh = { refreshed = it }
        // After the sessions expire, calls made with the old token lead to a renewal with the app
        // token, and onTokenRefresh receives the new token.
        server.expireSessions()
        var result: List<JSONObject>? = null
        api.createConversation("After expiry") { }
        api.getConversations { result = it }
        waitFor(what = "the renewed call") { result != null && refreshed != null }
        // The client's current token equals the one the callback reported, and it differs from the
        // token from registration.
        assertEquals(api.sessionToken, refreshed)
        assertTrue(refreshed != intent.getStringExtra("session_token"))
    }
}
