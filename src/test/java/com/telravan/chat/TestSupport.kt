package com.telravan.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.webkit.MimeTypeMap
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.ChatServer

val ctx: Context get() = RuntimeEnvironment.getApplication()

val prefs get() = ctx.getSharedPreferences("openclaw", Context.MODE_PRIVATE)

/** Runs the main looper until the condition holds, for at most timeoutMs. */
fun waitFor(timeoutMs: Long = 8000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun views(activity: Activity) = views(activity.window.decorView)

fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.textView(text: String): TextView = views(this).filterIsInstance<TextView>().first { it.text.toString() == text }

/** Next activity this one started, waiting for it. */
fun nextStarted(activity: Activity): Intent {
    var next: Intent? = null
    waitFor(what = "an activity to start") { next = shadowOf(activity).nextStartedActivity; next != null }
    return next!!
}

/** Fills the login form of a new LoginActivity pointed at the server, and presses a button. */
fun submitLogin(serverUrl: String, email: String, password: String, register: Boolean): LoginActivity {
    prefs.edit().putString("server_url", serverUrl).commit()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    val inputs = views(login).filterIsInstance<EditText>().filter { it.visibility == View.VISIBLE }
    inputs[0].setText(email)
    inputs[1].setText(password)
    val label = ctx.getString(if (register) R.string.login_sign_up else R.string.login_sign_in)
    views(login).filterIsInstance<Button>().first { it.text == label }.performClick()
    return login
}

/** Gives Robolectric's default network the internet capability that a device's has. */
fun online() {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Registers a new account on the stub server from LoginActivity, online, and returns the intent it starts. */
fun register(server: ChatServer, email: String = "alice@example.com", password: String = "secret1"): Intent {
    online()
    // FileProvider keeps its roots in a static map, and each test has new folders.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return nextStarted(submitLogin(server.url, email, password, register = true))
}

/** From LoginActivity: registers, and the empty conversation list creates a conversation; the intent that opens it. */
fun chatIntent(server: ChatServer): Intent =
    nextStarted(Robolectric.buildActivity(ConversationListActivity::class.java, register(server)).setup().get())

fun openChat(server: ChatServer, intent: Intent = chatIntent(server)): ChatActivity =
    Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()

fun ChatServer.conversation(email: String = "alice@example.com") = user(email)!!.conversations[0]

// --- In a chat ---

fun recycler(chat: Activity) = chat.findViewById<RecyclerView>(R.id.messagesRecycler)

/** Lays a RecyclerView out at once, as the next frame would. */
fun layoutNow(rv: RecyclerView) {
    rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rv.height, View.MeasureSpec.EXACTLY))
    rv.layout(rv.left, rv.top, rv.right, rv.bottom)
}
fun adapter(chat: Activity) = recycler(chat).adapter as MessageAdapter
fun shown(chat: Activity) = adapter(chat).items.filter { !it.isDateSeparator && !it.isHourglass && !it.isTypingIndicator }
fun contents(chat: Activity) = shown(chat).map { it.content }
fun waiting(chat: Activity) = adapter(chat).items.any { it.isHourglass || it.isTypingIndicator }
fun ChatServer.sends() = requests.count { it == "POST /api/chat/send" }

fun type(chat: Activity, text: String) {
    chat.findViewById<EditText>(R.id.messageInput).setText(text)
    chat.findViewById<View>(R.id.sendBtn).performClick()
}

/** The drawn row whose message text reads so. */
fun row(chat: Activity, text: String): View {
    val rv = recycler(chat)
    fun rows() = layoutNow(rv).let { 0 until rv.childCount }.map { rv.getChildAt(it) }
        .filter { r -> views(r).any { it.id == R.id.messageText && (it as TextView).text.toString() == text } }
    waitFor(what = "the row of $text") { rows().isNotEmpty() }
    return rows().first()
}

/** Picks a file in the chat's file picker; waits for the stub's reply naming it, and returns the picker's intent. */
fun attach(chat: Activity, name: String, bytes: ByteArray, mime: String): Intent {
    chat.findViewById<View>(R.id.attachBtn).performClick()
    val picker = shadowOf(chat).nextStartedActivityForResult
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(name.substringAfterLast('.'), mime)
    val file = java.io.File(ctx.cacheDir, name).apply { writeBytes(bytes) }
    shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
    waitFor(what = "the reply") { "Saved to /workspace/uploads/$name" in contents(chat) }
    return picker.intent
}
