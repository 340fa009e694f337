/*
 * Stand-in for the chat servers the app talks to (the master server: register, login, auth and
 * avatars; the cell server: conversations, history, send, WebSocket, media and onboarding). It
 * runs on okhttp's MockWebServer on 127.0.0.1 and keeps everything in memory: users with
 * passwords, app tokens, sessions that can expire, and conversations and messages per user.
 * The assistant is a plain rule in place of a language model (see reply()).
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ChatServer : AutoCloseable {

    class User(val id: String, val email: String, val password: String, val name: String) {
        val conversations = CopyOnWriteArrayList<Conversation>()
        val sockets = CopyOnWriteArrayList<WebSocket>()
        var avatars = 0
        var currentAvatar = 0
        /** Where replies to onboarding callbacks go: the conversation written to last. */
        var lastConversation = "default"
    }

    class Conversation(val id: String, var title: String) {
        val messages = CopyOnWriteArrayList<JSONObject>()
        var lastMessageAt = System.currentTimeMillis()
    }

    private val server = MockWebServer()
    private val users = ConcurrentHashMap<String, User>()          // email -> user
    private val appTokens = ConcurrentHashMap<String, User>()      // never expire
    private val sessions = ConcurrentHashMap<String, User>()       // expire with expireSessions()
    private val media = ConcurrentHashMap<String, Pair<String, ByteArray>>() // path -> (mime, bytes)
    private var lastCreatedAt = 0L

    /** How long the assistant "thinks" before its reply is sent. */
    var replyDelayMs = 200L

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): ChatServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                route(request)
            } catch (e: Exception) {
                json(500, JSONObject().put("error", e.toString()))
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()

    /** Ends every session: the next call with an old session token gets 401. */
    fun expireSessions() = sessions.clear()

    fun user(email: String): User? = users[email]

    /** Requests seen so far, as "METHOD /path". */
    val requests = CopyOnWriteArrayList<String>()

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath
        requests.add("${req.method} $path")
        val body = req.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when {
            path == "/health" -> return json(200, JSONObject().put("ok", true))
            path == "/api/register" -> return register(body)
            path == "/api/login" -> return login(body)
            path == "/api/auth" -> {
                val user = appTokens[body.optString("token")]
                    ?: return json(401, JSONObject().put("error", "Invalid app token"))
                return json(200, session(user).put("ok", true))
            }
            path == "/api/chat/ws" -> return MockResponse().withWebSocketUpgrade(socketListener())
        }
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            ?.takeIf { it.isNotEmpty() } ?: url.queryParameter("token")
        val user = sessions[token ?: ""] ?: return json(401, JSONObject().put("error", "Session expired"))
        return when {
            path == "/api/conversations" && req.method == "GET" -> json(200, JSONObject().put("conversations",
                JSONArray(user.conversations.sortedByDescending { it.lastMessageAt }.map(::conversationJson))))
            path == "/api/conversations" && req.method == "POST" -> {
                val conv = Conversation(UUID.randomUUID().toString(), body.optString("title", "New conversation"))
                user.conversations.add(conv)
                json(200, conversationJson(conv))
            }
            path.startsWith("/api/conversations/") && req.method == "DELETE" ->
                json(200, JSONObject().put("ok", user.conversations.removeIf { it.id == path.substringAfterLast('/') }))
            path == "/api/chat/history" -> history(user, url.queryParameter("conversation_id"),
                url.queryParameter("limit")?.toInt() ?: 30, url.queryParameter("before")?.toLong())
            path == "/api/chat/send" -> send(user, body)
            path == "/api/chat/delete-message" -> {
                val conv = conversation(user, body.optString("conversation_id"))
                json(200, JSONObject().put("ok", conv.messages.removeIf { it.optString("id") == body.optString("message_id") }))
            }
            path == "/api/onboarding/callback" -> {
                val choice = body.optString("callback")
                later { post(user, conversation(user, user.lastConversation), assistant("You chose: **$choice**")) }
                json(200, JSONObject().put("ok", true))
            }
            path.startsWith("/api/media/") -> {
                val (mime, bytes) = media[url.pathSegments.drop(2).joinToString("/")] ?: return json(404, JSONObject().put("error", "Not found"))
                MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
            }
            path == "/api/avatars/meta" ->
                json(200, JSONObject().put("count", user.avatars).put("current_index", user.currentAvatar))
            path == "/api/avatars/generate" -> {
                user.avatars = 3
                json(200, JSONObject().put("ok", true).put("count", user.avatars))
            }
            path == "/api/avatars/image" -> {
                val index = url.queryParameter("index")?.toInt() ?: 0
                if (index !in 0 until user.avatars) return json(404, JSONObject().put("error", "No avatar"))
                val size = if (url.queryParameter("thumb") == "1") 64 else 256
                MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(avatar(index, size)))
            }
            path == "/api/avatars/set-current" -> {
                user.currentAvatar = body.optInt("index")
                json(200, JSONObject().put("ok", true))
            }
            else -> json(404, JSONObject().put("error", "Unknown endpoint $path"))
        }
    }

    private fun register(body: JSONObject): MockResponse {
        val email = body.optString("email")
        if (users.containsKey(email)) return json(409, JSONObject().put("ok", false).put("error", "This email is already registered"))
        val user = User(UUID.randomUUID().toString(), email, body.optString("password"), body.optString("name", email))
        users[email] = user
        return json(200, login(user))
    }

    private fun login(body: JSONObject): MockResponse {
        val user = users[body.optString("email")]
        if (user == null || user.password != body.optString("password"))
            return json(401, JSONObject().put("ok", false).put("error", "Wrong email or password"))
        return json(200, login(user))
    }

    /** A sign-in gives a token that is both the app token and the first session token. */
    private fun login(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        appTokens[token] = user
        sessions[token] = user
        return JSONObject().put("ok", true).put("session_token", token).put("user_id", user.id)
            .put("user_name", user.name).put("cell_url", "")
    }

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return JSONObject().put("session_token", token).put("user_id", user.id).put("user_name", user.name)
    }

    private fun conversation(user: User, id: String?): Conversation {
        val key = id?.takeIf { it.isNotEmpty() } ?: "default"
        return user.conversations.firstOrNull { it.id == key }
            ?: Conversation(key, "General").also { user.conversations.add(it) }
    }

    private fun conversationJson(c: Conversation) = JSONObject().put("id", c.id).put("title", c.title)
        .put("last_message_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(c.lastMessageAt)))

    /** Oldest first; without a conversation id, the newest messages of all the user's conversations. */
    private fun history(user: User, convId: String?, limit: Int, before: Long?): MockResponse {
        val all = if (convId == null) user.conversations.flatMap { it.messages }.sortedBy { it.getLong("created_at") }
                  else conversation(user, convId).messages.toList()
        val older = all.filter { before == null || it.getLong("created_at") < before }
        val page = older.takeLast(limit)
        return json(200, JSONObject().put("messages", JSONArray(page)).put("has_more", older.size > page.size))
    }

    private fun send(user: User, body: JSONObject): MockResponse {
        val conv = conversation(user, body.optString("conversation_id"))
        user.lastConversation = conv.id
        val files = JSONArray()
        val sent = body.optJSONArray("attachments") ?: JSONArray()
        for (i in 0 until sent.length()) {
            val a = sent.getJSONObject(i)
            val path = "uploads/${a.getString("filename")}"
            val mime = a.optString("mime_type", "application/octet-stream")
            media[path] = mime to Base64.getDecoder().decode(a.getString("data"))
            files.put(JSONObject().put("type", kind(mime)).put("path", "/workspace/$path").put("mime", mime))
        }
        val text = body.optString("text", "")
        val msg = message("user", text).apply { if (files.length() > 0) put("attachments", files) }
        conv.messages.add(msg)
        conv.lastMessageAt = System.currentTimeMillis()
        user.sockets.forEach {
            it.send(frame("typing").put("data", JSONObject().put("typing", true)).toString())
            it.send(frame("hourglass").put("active", true).toString())
        }
        later {
            post(user, conv, reply(text, files))
            user.sockets.forEach { it.send(frame("typing").put("data", JSONObject().put("typing", false)).toString()) }
        }
        return json(200, JSONObject().put("ok", true).put("message_id", msg.getString("id")))
    }

    /**
     * The assistant: it repeats the text with its markdown, returns the sent files as its own
     * attachments and names their workspace paths; "/start" gets a question with buttons.
     */
    private fun reply(text: String, files: JSONArray): JSONObject {
        if (text.trim() == "/start") return assistant("Welcome! Shall we begin?").put("buttons", JSONArray()
            .put(JSONObject().put("text", "Yes").put("callback", "yes"))
            .put(JSONObject().put("text", "No").put("callback", "no")))
        val lines = mutableListOf<String>()
        if (text.isNotEmpty()) lines.add("You said: $text")
        for (i in 0 until files.length()) lines.add("Saved to ${files.getJSONObject(i).getString("path")}")
        return assistant(lines.joinToString("\n")).apply { if (files.length() > 0) put("attachments", files) }
    }

    private fun assistant(text: String) = message("assistant", text)

    @Synchronized private fun message(role: String, text: String): JSONObject {
        // Seconds, strictly rising, so "before" cursors never skip a message.
        lastCreatedAt = maxOf(System.currentTimeMillis() / 1000, lastCreatedAt + 1)
        return JSONObject().put("id", UUID.randomUUID().toString()).put("role", role).put("content", text)
            .put("content_type", "text").put("created_at", lastCreatedAt)
    }

    private fun post(user: User, conv: Conversation, msg: JSONObject) {
        conv.messages.add(msg)
        conv.lastMessageAt = System.currentTimeMillis()
        user.sockets.forEach { it.send(frame("message").put("data", msg).toString()) }
    }

    private fun later(work: () -> Unit) = Thread { Thread.sleep(replyDelayMs); work() }.start()

    private fun socketListener() = object : WebSocketListener() {
        var user: User? = null
        override fun onMessage(webSocket: WebSocket, text: String) {
            val data = JSONObject(text)
            if (data.optString("type") != "auth") return
            val u = sessions[data.optString("session_token")]
            if (u == null) { webSocket.send(frame("auth_error").toString()); return }
            user = u
            u.sockets.add(webSocket)
            webSocket.send(frame("auth_ok").toString())
            webSocket.send(frame("status").put("status", "online").toString())
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            user?.sockets?.remove(webSocket)
            webSocket.close(1000, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { user?.sockets?.remove(webSocket) }
    }

    private fun frame(type: String) = JSONObject().put("type", type)

    companion object {
        fun kind(mime: String) = when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("audio/") -> "voice"
            else -> "file"
        }

        /** A plain avatar: one solid colour a face, different for each index. */
        fun avatar(index: Int, size: Int): ByteArray {
            val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color.getHSBColor(index / 3f, 0.6f, 0.9f)
            g.fillOval(0, 0, size, size)
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }

        private fun json(code: Int, body: JSONObject) =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
    }
}
