/*
 * Drives ChatActivity and ApiClient under Robolectric against a fresh ChatServer for each test.
 * The tests cover the cache and history paging, sending and failures, sockets and session renewal,
 * polling, markdown rendering, the message menu, attachments, the conversation drawer and the
 * avatar dialog. Each test opens a chat through shared helpers and acts on its views. It then
 * waits on server state (requests, sockets, conversations) or on the screen, because replies
 * arrive on other threads. Session expiry is forced through server.expireSessions() to check that
 * the app renews its token and carries on.
 */
package com.telravan.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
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
import org.robolectric.shadows.ShadowToast
import stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    /**
     * A new server per test means no users, conversations or sockets carry over between tests.
     */
    private lateinit var server: ChatServer

    @Before fun startServer() { server = ChatServer().start() }
    @After fun stopServer() = server.close()

    /**
     * Long-clicks the bubble of the row showing text, then clicks the dialog entry whose text ends
     * with the action's string. An entry may carry a prefix, so matching uses the end of the text.
     * It throws if no entry matches.
     */
    private fun menu(chat: Activity, text: String, action: Int) {
        row(chat, text).findViewById<View>(R.id.bubbleContainer).performLongClick()
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
            .first { it.text.endsWith(ctx.getString(action)) }.performClick()
    }

    /**
     * Adds count messages with ids h1, h2 and so on. Odd ones are user messages and even ones
     * assistant messages, and created_at is start + i in epoch seconds. For example, count 2 gives
     * h1 (user, "history 1") and then h2 (assistant, "history 2"), both about 10,000 s in the
     * past.
     */
    private fun history(conv: ChatServer.Conversation, count: Int, start: Long = System.currentTimeMillis() / 1000 - 10_000) {
        for (i in 1..count) conv.messages.add(JSONObject().put("id", "h$i").put("role", if (i % 2 == 0) "assistant" else "user")
            .put("content", "history $i").put("created_at", start + i))
    }

    @Test
    fun openShowsTheCacheThenHistoryAtTheNewestAndPagesBack() {
        val intent = chatIntent(server)
        val conv = server.conversation()
        MessageCache(ctx).save(ChatMessage("cached", "user", "from the cache", createdAt = 1), conv.id)
        // A server that is started and then shut down gives the URL of a port where nothing
        // listens. The chat opened against it can only show the cached message.
        val closed = MockWebServer().apply { start(); shutdown() }.url("/").toString().trimEnd('/')
        val offline = openChat(server, Intent(intent).putExtra("server_url", closed))
        assertEquals("New conversation", offline.findViewById<TextView>(R.id.headerTitle).text.toString())
        assertEquals(listOf("from the cache"), contents(offline))

        history(conv, 40)
        val chat = openChat(server, intent)
        // The first page holds the newest 30 of the 40 messages, so it begins at history 11.
        waitFor(what = "the history") { contents(chat).firstOrNull() == "history 11" }
        assertEquals((11..40).map { "history $it" }, contents(chat))
        // 31 cached messages are the 30 fetched ones plus the one saved by hand before the chat
        // was opened.
        assertEquals(31, MessageCache(ctx).loadRecent(100, conv.id).size)
        layoutNow(recycler(chat))
        // The list opens scrolled to its newest message.
        assertEquals(adapter(chat).itemCount - 1, (recycler(chat).layoutManager as LinearLayoutManager).findLastVisibleItemPosition())

        // Reaching the top loads the older page, which brings in history 1 to 10 for 40 rows in
        // all.
        recycler(chat).scrollToPosition(0)
        layoutNow(recycler(chat))
        waitFor(what = "the older page") { contents(chat).size == 40 }
        assertEquals("history 1", contents(chat).first())
    }

    @Test
    fun sendShowsTheBubbleAndWaitsForTheReply() {
        val chat = openChat(server)
        // Whitespace alone is not sent.
        type(chat, "   ")
        assertEquals(0, server.sends())
        type(chat, "Hello **world**")
        assertEquals("Hello **world**", contents(chat).last())
        assertEquals("", chat.findViewById<EditText>(R.id.messageInput).text.toString())
        // The waiting indicator stays on from the send until the reply arrives.
        assertTrue(waiting(chat))
        waitFor(what = "the reply") { contents(chat).last() == "You said: Hello **world**" }
        assertFalse(waiting(chat))
        assertEquals(1, server.sends())

        // With the server gone, a send shows the error toast, clears the waiting state and marks
        // the chat offline.
        server.close()
        type(chat, "lost")
        waitFor(what = "the send error") { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.chat_send_error) }
        assertFalse(waiting(chat))
        waitFor(what = "offline") { chat.findViewById<TextView>(R.id.statusText).text == ctx.getString(R.string.chat_offline) }
    }

    @Test
    fun liveRepliesStatusAndTokenRefresh() {
        val controller = Robolectric.buildActivity(ChatActivity::class.java, chatIntent(server)).setup()
        val chat = controller.get()
        val status = chat.findViewById<TextView>(R.id.statusText)
        // The status reads online only once the socket is up, and one socket is open for the user.
        waitFor(what = "online") { status.text == ctx.getString(R.string.chat_online) }
        val user = server.user("alice@example.com")!!
        assertEquals(1, user.sockets.size)

        val before = prefs.getString("session_token", "")
        // The token is expired before the send. The reply still arrives and session_token changes,
        // so the client renewed its session and retried.
        server.expireSessions()
        type(chat, "after expiry")
        waitFor(what = "the reply") { contents(chat).last() == "You said: after expiry" }
        waitFor(what = "the new token") { prefs.getString("session_token", "") != before }
        val reply = shown(chat).last()
        // The reply shown last is also the newest cached message, with the same id.
        assertEquals(reply.id, MessageCache(ctx).loadRecent(10, server.conversation().id).last().id)

        // Destroying the activity must close its socket on the server.
        controller.pause().stop().destroy()
        waitFor(what = "the socket to close") { user.sockets.isEmpty() }
    }

    @Test
    fun aSocketClosedAfterItsSessionExpiredReconnectsOnce() {
        openChat(server)
        val user = server.user("alice@example.com")!!
        waitFor(what = "the socket") { user.sockets.size == 1 }
        server.expireSessions()
        user.sockets.forEach { it.close(1001, "restart") }
        // The reconnect is refused (auth_error), the session renewed, and the next socket stays.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(100) }
        // Three socket requests are made: the first connect, the refused reconnect, and the one
        // after renewal. Exactly one socket open means the client does not keep reconnecting.
        assertEquals(3, server.requests.count { it == "GET /api/chat/ws" })
        assertEquals(1, user.sockets.size)
    }

    @Test
    fun pollingReadsTheOpenConversationAndHistoryAlwaysAnswers() {
        // register returns the intent whose session_token gives ApiClient the credentials.
        val start = register(server)
        val user = server.user("alice@example.com")!!
        val now = System.currentTimeMillis() / 1000
        // "work" holds the message "elsewhere", while "other" is the conversation the client
        // follows. Only "here" may be polled.
        ChatServer.Conversation("work", "Work").also { user.conversations.add(it) }.messages
            .add(JSONObject().put("id", "w").put("role", "assistant").put("content", "elsewhere").put("created_at", now))
        ChatServer.Conversation("other", "Travel").also { user.conversations.add(it) }.messages
            .add(JSONObject().put("id", "o").put("role", "assistant").put("content", "here").put("created_at", now + 1))
        val api = ApiClient(server.url, "").apply { setCredentials(start.getStringExtra("session_token")!!, "", ""); conversationId = "other" }
        val polled = mutableListOf<String>()
        api.onMessage = { polled.add(it.content) }
        api.startFallbackPoll()
        // Three seconds on the main looper let the fallback poll's timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor(what = "the polled reply") { polled.isNotEmpty() }
        assertEquals(listOf("here"), polled)

        // An expired session that can't be renewed: the history answers with an empty page.
        server.expireSessions()
        var history: List<ChatMessage>? = null
        api.loadHistory { history = it }
        // The callback must run even when the request fails, and it gets an empty list.
        waitFor(what = "the history's answer") { history == emptyList<ChatMessage>() }
    }

    @Test
    fun aChatOpenedAfterTheListRenewedItsSessionRenewsItsOwn() {
        val start = register(server)
        server.expireSessions()
        // The list activity renews the expired session at its start and then opens the chat. The
        // second expiry checks that the chat renews its own token.
        val chat = openChat(server, nextStarted(Robolectric.buildActivity(ConversationListActivity::class.java, start).setup().get()))
        server.expireSessions()
        type(chat, "still here")
        waitFor(what = "the reply") { contents(chat).last() == "You said: still here" }
    }

    @Test
    fun sentMessagesBecomeTheServersCopies() {
        val intent = chatIntent(server)
        val chat = openChat(server, intent)
        attach(chat, "notes.txt", "hi".toByteArray(), "text/plain")
        // Local ids start with "local-" until the server's copy replaces them.
        waitFor(what = "the server's copy") { shown(chat).none { it.id.startsWith("local-") } }
        val mine = shown(chat).single { it.role == "user" }
        assertEquals("/workspace/uploads/notes.txt", mine.attachments!!.single().path)
        assertTrue(mine.id in MessageCache(ctx).loadRecent(10, intent.getStringExtra("conversation_id")!!).map { it.id })
        // An attachment-only bubble has empty text, so row(chat, "") finds it.
        menu(chat, "", R.string.action_delete) // the only bubble without text
        waitFor(what = "the deletion on the server") { server.user("alice@example.com")!!.conversations.none { c -> c.messages.any { it.getString("id") == mine.id } } }
    }

    @Test
    fun markdownLinksTimesDaysAndColours() {
        val intent = chatIntent(server)
        val conv = server.conversation()
        // A message from 86,400 s earlier falls on another day, which with today's message gives
        // the two date separators checked below.
        conv.messages.add(JSONObject().put("id", "old").put("role", "assistant").put("content", "yesterday").put("created_at", System.currentTimeMillis() / 1000 - 86_400))
        conv.messages.add(JSONObject().put("id", "new").put("role", "assistant")
            .put("content", "**bold** and *it* `code` see https://example.com/a or [ferry times](https://ferry.example.org/times)").put("created_at", System.currentTimeMillis() / 1000))
        val chat = openChat(server, intent)
        // The row is found by its rendered text, which has the markdown marks removed.
        val row = row(chat, "bold and it code see https://example.com/a or ferry times")
        val text = row.findViewById<TextView>(R.id.messageText).text as Spanned
        // The spans are one bold and one italic, in that order. Both the bare link and the
        // markdown link become URLSpans.
        assertEquals(listOf(android.graphics.Typeface.BOLD, android.graphics.Typeface.ITALIC),
            text.getSpans(0, text.length, StyleSpan::class.java).map { it.style })
        assertEquals(listOf("https://example.com/a", "https://ferry.example.org/times"), text.getSpans(0, text.length, URLSpan::class.java).map { it.url })
        val code = text.getSpans(0, text.length, TypefaceSpan::class.java).single()
        // Exactly one monospace span, and it covers just the word code.
        assertEquals("monospace" to "code", code.family to text.substring(text.getSpanStart(code), text.getSpanEnd(code)))
        // LinkMovementMethod makes the URL spans clickable.
        assertTrue(row.findViewById<TextView>(R.id.messageText).movementMethod is android.text.method.LinkMovementMethod)
        assertTrue(Regex("\\d\\d:\\d\\d").matches(row.findViewById<TextView>(R.id.timeText).text))
        assertEquals(2, adapter(chat).items.count { it.isDateSeparator })
        // Bot and user bubbles take their fill colours from ThemeManager.
        assertEquals(ThemeManager.botBubbleColor, (row.findViewById<View>(R.id.bubbleContainer).background as GradientDrawable).color!!.defaultColor)
        type(chat, "mine")
        assertEquals(ThemeManager.userBubbleColor, (row(chat, "mine").findViewById<View>(R.id.bubbleContainer).background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun botButtonsAnswerThroughTheOnboardingCallback() {
        val chat = openChat(server)
        // /start gets a bot message with buttons. Clicking one posts to the onboarding callback
        // and a reply follows.
        type(chat, "/start")
        val yes = views(row(chat, "Welcome! Shall we begin?")).filterIsInstance<Button>().first { it.text == "Yes" }
        yes.performClick()
        waitFor(what = "the answer") { contents(chat).last() == "You chose: **yes**" }
        assertTrue("POST /api/onboarding/callback" in server.requests)
    }

    @Test
    fun messageMenuCopiesPinsAndDeletes() {
        val intent = chatIntent(server)
        // history(…, 2) gives h1 from the user and h2 from the assistant.
        history(server.conversation(), 2)
        val chat = openChat(server, intent)
        menu(chat, "history 2", R.string.action_copy)
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("history 2", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(ctx.getString(R.string.action_copied), ShadowToast.getTextOfLatestToast())

        menu(chat, "history 2", R.string.action_pin)
        assertEquals(ctx.getString(R.string.chat_pinned), ShadowToast.getTextOfLatestToast())
        // The pin bar is found by its 📌 prefix. It shows the pinned text and hides again on unpin.
        val bar = views(chat).filterIsInstance<TextView>().first { it.text.startsWith("📌") }
        assertTrue(bar.isShown && bar.text.endsWith("history 2"))
        menu(chat, "history 2", R.string.action_unpin)
        assertEquals(ctx.getString(R.string.chat_unpinned), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, bar.visibility)

        menu(chat, "history 1", R.string.action_delete)
        waitFor(what = "the row to go") { "history 1" !in contents(chat) }
        // Deleting removes the message both on the server and in the cache, leaving only h2.
        assertEquals(listOf("h2"), server.conversation().messages.map { it.getString("id") })
        assertEquals(listOf("h2"), MessageCache(ctx).loadRecent(10, server.conversation().id).map { it.id })
    }

    @Test
    fun attachSendsTheChosenFile() {
        val chat = openChat(server)
        // attach returns the intent the chat launched to pick a file, which must be
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, attach(chat, "photo.png", ChatServer.avatar(0, 8), "image/png").action)
        assertEquals(listOf(MessageAttachment("image", "/workspace/uploads/photo.png", "image/png")), shown(chat).last().attachments)
    }

    @Test
    fun drawerSwitchesDeletesAndCreatesConversations() {
        val intent = chatIntent(server)
        val user = server.user("alice@example.com")!!
        val other = ChatServer.Conversation("other", "Travel").also { user.conversations.add(it); history(it, 1) }
        val chat = openChat(server, intent)
        // The list may have made more than one conversation at its first start.
        val count = user.conversations.size
        chat.findViewById<View>(R.id.menuBtn).performClick()
        val list = chat.findViewById<RecyclerView>(R.id.conversationsRecycler)
        // Lays the drawer out before reading its children, so the rows match the current adapter
        // data.
        fun rows() = layoutNow(list).let { (0 until list.childCount).map { list.getChildAt(it) } }
        waitFor(what = "the conversations") { rows().size == count }
        // Clicking the Travel row switches the header and loads that conversation's history.
        rows().first { views(it).any { v -> v is TextView && v.text == "Travel" } }.performClick()
        assertEquals("Travel", chat.findViewById<TextView>(R.id.headerTitle).text.toString())
        waitFor(what = "its history") { contents(chat) == listOf("history 1") }

        rows().first { views(it).any { v -> v is TextView && v.text == "New conversation" } }
            .findViewById<ImageButton>(R.id.convDeleteBtn).performClick()
        // Deleting the "New conversation" row removes one conversation on the server.
        waitFor(what = "the deletion") { user.conversations.size == count - 1 }

        chat.findViewById<View>(R.id.newConvBtn).performClick()
        // The new-conversation button brings the count back and switches to the new, empty
        // conversation, while Travel remains.
        waitFor(what = "a new conversation") { user.conversations.size == count }
        waitFor(what = "the switch") { chat.findViewById<TextView>(R.id.headerTitle).text == "New conversation" }
        assertTrue(contents(chat).isEmpty())
        assertTrue(other in user.conversations)
    }

    @Test
    fun avatarDialogGeneratesStepsAndSelects() {
        val chat = openChat(server)
        // The first ImageView in the window opens the avatar dialog.
        chat.findViewById<View>(R.id.headerTitle).let { views(it.rootView).filterIsInstance<android.widget.ImageView>().first().performClick() }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The neutral button is disabled until the avatars are generated, and the server then
        // reports three.
        waitFor(what = "the avatars") { dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled }
        assertEquals(3, server.user("alice@example.com")!!.avatars)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After one neutral click, the positive button's choice reaches the server as avatar 1,
        // and the app then fetches an avatar image.
        waitFor(what = "the choice") { server.user("alice@example.com")!!.currentAvatar == 1 }
        waitFor(what = "an avatar image") { "GET /api/avatars/image" in server.requests }
    }
}
