/*
 * Wraps a chat server's HTTP and WebSocket API for one user session. A shared OkHttpClient
 * attaches the session token to media requests and re-authenticates once on a 401 before retrying.
 * `authenticate` or `setCredentials` fills the session fields, and every later call reads them,
 * using `cellBase` for chat traffic and `serverUrl` for auth and avatars. Incoming messages come
 * from the WebSocket or from a timed history poll, and both paths use `lastMsgTime` so a message
 * is not delivered twice. Listener callbacks set on the `on…` fields are posted to the main
 * thread, but the `Thread`-based helpers call back on their own worker thread.
 */
package com.telravan.chat

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(val serverUrl: String, val appToken: String) {

    /**
     * Built once in `init` and shared by every REST call and the WebSocket, so the interceptor and
     * timeouts apply to all of them; it is also exposed through `okHttpClient`.
     */
    private val client: OkHttpClient

    /** Master URL — always used for auth */
    val masterUrl: String get() = serverUrl

    /** Cell URL — used for most authenticated calls after auth */
    var cellUrl: String = ""

    /** Effective base URL — cell URL if set, otherwise master URL */
    private val cellBase: String get() = if (cellUrl.isEmpty()) serverUrl else cellUrl

    /** Public access for services that need raw HTTP */
    val effectiveCellBase: String get() = cellBase
    /**
     * Holds only the socket made by the latest `connectWebSocket`, and `disconnect` clears it; the
     * reconnect checks in `onClosed` and `onFailure` compare against it by identity.
     */
    private var webSocket: WebSocket? = null
    /** Shared main-thread Handler */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written by `authenticate` and `setCredentials` and emptied by `disconnect`; an empty value
     * turns off the interceptor's media header, its 401 re-auth and WebSocket auto-reconnect.
     */
    var sessionToken: String = ""
        private set
    var userId: String = ""
        private set
    var userName: String = ""
        private set
    /**
     * Sent as `conversation_id` by history loads, polls and sends, so switching conversations only
     * needs this field to change before the next call.
     */
    var conversationId: String = "default"
    /**
     * Timestamp of the newest message already delivered; WebSocket messages and polled assistant
     * messages newer than it raise it, and the poll delivers only messages strictly newer than it.
     */
    private var lastMsgTime: Long = 0
    /**
     * Set by each `loadHistory` response, so callers can tell whether an older page is likely to
     * exist.
     */
    var lastHasMore: Boolean = true
        private set

    /**
     * Each listener is invoked from `mainHandler`, so handlers may touch UI directly; a null
     * listener just drops the event.
     */
    var onMessage: ((ChatMessage) -> Unit)? = null
    var onStatus: ((String) -> Unit)? = null
    var onTyping: ((Boolean) -> Unit)? = null
    var onHourglass: ((Boolean) -> Unit)? = null
    var onAuthError: (() -> Unit)? = null
    var onConnectionState: ((String) -> Unit)? = null  // "online" | "offline"
    var onTokenRefresh: ((String) -> Unit)? = null

    // Fallback polling for messages that arrive without WS
    private var pollRunnable: Runnable? = null
    /**
     * Counts poll ticks since the last `startFallbackPoll`; it is reset there and capped at 20.
     */
    private var pollCount = 0

    init {
        // Chain order in the interceptor: add the media auth header if needed, send, and on a 401
        // from an API host re-authenticate and send once more.
        client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                // Attach the session token to media requests
                val req = chain.request()
                // The header is added only for API hosts, so a media URL on another host never
                // receives the session token.
                val finalReq = if (req.url.toString().contains("/api/media/") && sessionToken.isNotEmpty() && isApiHost(req.url)) {
                    req.newBuilder()
                        .header("Authorization", "Bearer $sessionToken")
                        .build()
                } else {
                    req
                }
                var response = chain.proceed(finalReq)
                // Auto-reauth on 401, but NOT for /api/auth itself (prevents infinite recursion)
                if (response.code == 401 && sessionToken.isNotEmpty() && !finalReq.url.toString().contains("/api/auth") && isApiHost(finalReq.url)) {
                    // The first response is closed before the retry so its connection is freed;
                    // only the retried response is returned.
                    response.close()
                    // Blocks this OkHttp thread until `authenticate` reports back. Its callback is
                    // posted to the main thread, so `countDown` runs there.
                    val latch = java.util.concurrent.CountDownLatch(1)
                    var reAuthOk = false
                    reAuthenticate { success ->
                        reAuthOk = success
                        latch.countDown()
                    }
                    // After at most 10 seconds without an answer, `reAuthOk` stays false and the
                    // original request is sent again unchanged.
                    latch.await(10, TimeUnit.SECONDS)
                    if (reAuthOk) {
                        // The retry carries the new Bearer token. The request is rebuilt because
                        // the original may have had the old token or no header at all.
                        val retryReq = finalReq.newBuilder()
                            .header("Authorization", "Bearer $sessionToken")
                            .build()
                        response = chain.proceed(retryReq)
                    } else {
                        // Re-auth failed, repeat the original request
                        response = chain.proceed(finalReq)
                    }
                }
                response
            }
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(600, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Restores a session without a network call; none of the three values is checked.
     */
    fun setCredentials(token: String, uid: String, uname: String) {
        sessionToken = token; userId = uid; userName = uname
    }

    /** True if the URL points at the master or cell server (same scheme, host and port). */
    private fun isApiHost(url: HttpUrl): Boolean {
        // Checks both the master and cell bases. When `cellUrl` is empty, `cellBase` equals
        // `serverUrl`, so the same base is simply tested twice.
        return listOf(serverUrl, cellBase).any { base ->
            val b = base.toHttpUrlOrNull() ?: return@any false
            b.scheme == url.scheme && b.host.equals(url.host, ignoreCase = true) && b.port == url.port
        }
    }

    // region Auth
    fun authenticate(callback: (Boolean, String?) -> Unit) {
        // Trades the long-lived `appToken` for a session; it always goes to the master URL, not to
        // `cellBase`.
        val body = JSONObject().put("token", appToken)
        val request = Request.Builder()
            .url("$serverUrl/api/auth")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        Log.d(TAG, "authenticate: POST $serverUrl/api/auth")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "authenticate: FAILED to reach $serverUrl/api/auth: ${e.message}")
                mainHandler.post { callback(false, e.message) }
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body parses as `{}`. A body without `session_token`, `user_id` or
                    // `user_name` makes `getString` throw, and the catch turns that into
                    // `callback(false, message)`.
                    val json = JSONObject(response.body?.string() ?: "{}")
                    // An `error` key wins over everything else; its text is passed as the
                    // callback's message and the session fields stay as they were.
                    if (json.has("error")) { mainHandler.post { callback(false, json.getString("error")) }; return }
                    // The fields are set on the OkHttp thread before the main-thread callback is
                    // posted, so the callback already sees the new token.
                    sessionToken = json.getString("session_token")
                    userId = json.getString("user_id")
                    userName = json.getString("user_name")
                    mainHandler.post { callback(true, null) }
                } catch (e: Exception) { mainHandler.post { callback(false, e.message) } }
            }
        })
    }
    // endregion

    /** Attempt re-authentication with the stored appToken. Callback(true) if OK. */
    private fun reAuthenticate(callback: (Boolean) -> Unit) {
        // Without an `appToken` there is nothing to re-authenticate with, so it fails at once and
        // synchronously, on the caller's thread.
        if (appToken.isEmpty()) { Log.w(TAG, "reAuthenticate: no appToken"); callback(false); return }
        Log.d(TAG, "reAuthenticate: attempting re-auth with appToken")
        authenticate { success, error ->
            if (success) {
                Log.d(TAG, "reAuthenticate OK, new sessionToken received")
                // Notify the listener of the new token
                mainHandler.post { onTokenRefresh?.invoke(sessionToken) }
            } else {
                Log.e(TAG, "reAuthenticate failed: $error")
            }
            // `callback` runs inside `authenticate`'s main-thread callback, so it is always on the
            // main thread when `authenticate` is reached.
            callback(success)
        }
    }

    // region History (paginated)
    fun loadHistory(callback: (List<ChatMessage>) -> Unit) {
        // Loads the newest page of 30 messages for the current conversation.
        loadHistory(null, 30, callback)
    }

    /**
     * Pass the `createdAt` of the oldest loaded message as `beforeTs` to page backwards; null asks
     * for the newest page.
     */
    fun loadHistory(beforeTs: Long?, limit: Int = 30, callback: (List<ChatMessage>) -> Unit) {
        var url = "$cellBase/api/chat/history?limit=$limit&conversation_id=$conversationId"
        if (beforeTs != null) url += "&before=$beforeTs"

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $sessionToken")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Every failure (network, a missing `messages` array, a parse error) reports an
                // empty list, so callers cannot tell an error from an empty conversation.
                mainHandler.post { callback(emptyList()) }
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body?.string() ?: "{}")
                    val messages = json.optJSONArray("messages") ?: run { mainHandler.post { callback(emptyList()) }; return }
                    // If the server omits `has_more`, a full page is taken to mean more exist: 30
                    // of limit 30 gives true, 12 gives false.
                    lastHasMore = json.optBoolean("has_more", messages.length() >= limit)

                    val msgs = (0 until messages.length()).mapNotNull { i ->
                        parseMessage(messages.getJSONObject(i))
                    }
                    // Only the first non-empty page sets `lastMsgTime`, taken from its last
                    // element; older pages loaded later leave it unchanged.
                    if (msgs.isNotEmpty() && lastMsgTime == 0L) {
                        lastMsgTime = msgs.last().createdAt
                    }
                    mainHandler.post { callback(msgs) }
                } catch (e: Exception) {
                    mainHandler.post { callback(emptyList()) }
                }
            }
        })
    }
    // endregion

    fun sendMessage(
        text: String? = null,
        attachments: List<Attachment>? = null,
        audioKey: String? = null,
        callback: (Boolean, String?) -> Unit
    ) {
        // Starts with `retried = false` so that at most one re-auth retry happens per send.
        sendMessageInternal(text, attachments, audioKey, retried = false, callback)
    }

    private fun sendMessageInternal(
        text: String?,
        attachments: List<Attachment>?,
        audioKey: String?,
        retried: Boolean,
        callback: (Boolean, String?) -> Unit
    ) {
        val json = JSONObject()
        // Only add text if non-empty
        if (!text.isNullOrEmpty()) json.put("text", text)
        if (!audioKey.isNullOrEmpty()) json.put("audio_key", audioKey)
        json.put("conversation_id", conversationId)

        // Attachments are serialized field by field into an array; a null or empty list adds no
        // `attachments` key.
        if (!attachments.isNullOrEmpty()) {
            val arr = JSONArray()
            for (a in attachments) {
                val obj = JSONObject()
                obj.put("type", a.type)
                obj.put("data", a.data)
                obj.put("filename", a.filename)
                obj.put("mime_type", a.mimeType)
                arr.put(obj)
            }
            json.put("attachments", arr)
        }

        val request = Request.Builder()
            .url("$cellBase/api/chat/send")
            .header("Authorization", "Bearer $sessionToken")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        Log.d(TAG, "sendMessage: POST $serverUrl/api/chat/send (retried=$retried)")
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "sendMessage: FAILED: ${e.message}")
                mainHandler.post { callback(false, e.message) }
            }
            override fun onResponse(call: Call, response: Response) {
                // Only the status code is used, so the body is closed right away; `code` and
                // `isSuccessful` stay readable after `close()`.
                response.close()
                // A 401 that reaches this point, after any interceptor retry, triggers one more
                // re-auth. The second attempt passes `retried = true`, so a further 401 ends as
                // `callback(false, null)` instead of looping.
                if (response.code == 401 && !retried) {
                    Log.w(TAG, "sendMessage: 401 — re-authenticating and retrying...")
                    reAuthenticate { success ->
                        if (success) {
                            sendMessageInternal(text, attachments, audioKey, retried = true, callback)
                        } else {
                            mainHandler.post { callback(false, "Session expired") }
                        }
                    }
                    return
                }
                Log.d(TAG, "sendMessage: response HTTP ${response.code}")
                // Success means any 2xx status; no error text is passed for non-2xx answers.
                mainHandler.post { callback(response.isSuccessful, null) }
            }
        })
    }

    // WebSocket
    fun connectWebSocket() {
        // The previous socket is closed first, and because `webSocket` is then replaced, its
        // `onClosed` reconnect check fails and no second socket is opened.
        webSocket?.close(1000, null)

        val wsUrl = cellBase
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        val request = Request.Builder().url("$wsUrl/api/chat/ws").build()
        Log.d(TAG, "connectWebSocket: $wsUrl/api/chat/ws")
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.d(TAG, "WS onOpen")
                // The socket is opened without headers and authenticated by this first frame that
                // carries the session token.
                ws.send(JSONObject().apply {
                    put("type", "auth")
                    put("session_token", sessionToken)
                }.toString())
                mainHandler.post { onConnectionState?.invoke("online") }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    val data = JSONObject(text)
                    when (data.optString("type")) {
                        "message" -> {
                            val m = data.optJSONObject("data") ?: return
                            val msg = parseMessage(m)
                            // Only raises the watermark, so an older message echoed later cannot
                            // move it back.
                            if (msg.createdAt > lastMsgTime) lastMsgTime = msg.createdAt

                            // Stop fallback polling once a message arrives, on the main thread that runs it
                            mainHandler.post { stopFallbackPoll() }

                            // Split combined messages: if assistant has both voice and text,
                            // fire one callback for the text and one per voice attachment
                            val voiceAtts = msg.attachments?.filter { it.type == "voice" }
                            // Example: an assistant message with content "hi" and attachments
                            // [image, voiceA, voiceB] yields three callbacks: "hi" with [image],
                            // then "" with [voiceA], then "" with [voiceB].
                            val otherAtts = msg.attachments?.filter { it.type != "voice" }
                            // Splitting applies only to assistant messages that have both text and
                            // at least one voice attachment; everything else goes out as one
                            // callback.
                            val isMulti = msg.role == "assistant" && !voiceAtts.isNullOrEmpty() && msg.content.isNotEmpty()

                            mainHandler.post {
                                // When all attachments are voice, `otherAtts` is empty, and
                                // `takeIf` turns it into null so the text message carries no
                                // attachments.
                                if (isMulti) {
                                    // Text part first
                                    onMessage?.invoke(msg.copy(attachments = otherAtts?.takeIf { it.isNotEmpty() }))
                                    // Then each voice attachment as its own message
                                    for (va in voiceAtts!!) {
                                        onMessage?.invoke(msg.copy(content = "", attachments = listOf(va)))
                                    }
                                } else {
                                    onMessage?.invoke(msg)
                                }
                                // An assistant reply clears the hourglass, whichever path
                                // delivered it.
                                if (msg.role == "assistant") {
                                    onHourglass?.invoke(false)
                                }
                            }
                        }
                        "status" -> {
                            // A top-level `status` wins; otherwise `data.status` is used, and if
                            // neither exists the listener gets an empty string.
                            val status = data.optString("status",
                                data.optJSONObject("data")?.optString("status", "") ?: "")
                            mainHandler.post { onStatus?.invoke(status) }
                        }
                        "typing" -> {
                            // For typing the order is reversed: if `data` is an object its
                            // `typing` value is used, and the top-level flag is read only when
                            // `data` is absent.
                            val active = data.optJSONObject("data")?.optBoolean("typing", false) ?: data.optBoolean("typing", false)
                            mainHandler.post { onTyping?.invoke(active) }
                        }
                        "hourglass" -> {
                            // As with status, a top-level `active` wins over `data.active`, and
                            // the default is false.
                            val active = data.optBoolean("active",
                                data.optJSONObject("data")?.optBoolean("active", false) ?: false)
                            mainHandler.post { onHourglass?.invoke(active) }
                        }
                        "auth_ok" -> {
                            // Reports online a second time once the server accepts the auth frame;
                            // `onOpen` already reported it when the socket opened.
                            mainHandler.post { onConnectionState?.invoke("online") }
                        }
                        "auth_error" -> {
                            Log.w(TAG, "WS auth_error, re-authenticating...")
                            // On success the socket is closed and a new one opened 500 ms later.
                            // That new socket replaces `webSocket`, so this socket's 3 s reconnect
                            // in `onClosed` finds `ws !== webSocket` and does nothing.
                            reAuthenticate { success ->
                                if (success) {
                                    // Reconnect WS with the new token
                                    ws.close(1000, null)
                                    // Small delay then reconnect
                                    mainHandler.postDelayed({ connectWebSocket() }, 500)
                                }
                            }
                        }
                    }
                } catch (_: Exception) {}
            }

            // Answers the server's close handshake so that `onClosed` follows.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WS closed: $code $reason")
                mainHandler.post { onConnectionState?.invoke("offline") }
                // Auto-reconnect after 3s, unless another socket has taken this one's place
                mainHandler.postDelayed({ if (sessionToken.isNotEmpty() && ws === webSocket) connectWebSocket() }, 3000)
            }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WS failure: ${t.message}")
                mainHandler.post { onConnectionState?.invoke("offline") }
                // Auto-reconnect after 3s, unless another socket has taken this one's place
                mainHandler.postDelayed({ if (sessionToken.isNotEmpty() && ws === webSocket) connectWebSocket() }, 3000)
            }
        })
    }

    // Fallback: poll history every 3s (up to 20 times) if no message arrives via WS
    fun startFallbackPoll() {
        // Any earlier poll is cancelled and the counter reset, so repeated calls never run two
        // poll loops at once.
        stopFallbackPoll()
        pollCount = 0
        pollRunnable = object : Runnable {
            override fun run() {
                // Ticks 1 to 20 each poll and reschedule 3 s later; tick 21 stops the loop, so
                // polling covers about 60 seconds.
                pollCount++
                if (pollCount > 20) { stopFallbackPoll(); return }
                pollForNewMessages()
                // The next tick is scheduled before the asynchronous poll answers, so polls keep
                // their 3 s pace whether or not earlier ones have returned.
                mainHandler.postDelayed(this, 3000)
            }
        }
        mainHandler.postDelayed(pollRunnable!!, 3000)
    }

    fun stopFallbackPoll() {
        // Removes the pending tick; a poll request already sent can still deliver a message
        // afterward.
        pollRunnable?.let { mainHandler.removeCallbacks(it) }
        pollRunnable = null
    }

    private fun pollForNewMessages() {
        // Fetches only the 5 newest messages of the current conversation, so an assistant reply
        // older than those is not found.
        val request = Request.Builder()
            .url("$cellBase/api/chat/history?limit=5&conversation_id=$conversationId")
            .header("Authorization", "Bearer $sessionToken")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) { response.close(); return }
                try {
                    val json = JSONObject(response.body?.string() ?: "{}")
                    val messages = json.optJSONArray("messages") ?: return
                    for (i in 0 until messages.length()) {
                        val msg = parseMessage(messages.getJSONObject(i))
                        // Only assistant messages newer than `lastMsgTime` count; user messages
                        // and already delivered ones are skipped.
                        if (msg.role == "assistant" && msg.createdAt > lastMsgTime) {
                            lastMsgTime = msg.createdAt
                            // Split combined messages same as WS path
                            val voiceAtts = msg.attachments?.filter { it.type == "voice" }
                            val otherAtts = msg.attachments?.filter { it.type != "voice" }
                            // Same split as the WebSocket path; the role check is already done by
                            // the `if` above.
                            val isMulti = !voiceAtts.isNullOrEmpty() && msg.content.isNotEmpty()
                            mainHandler.post {
                                if (isMulti) {
                                    onMessage?.invoke(msg.copy(attachments = otherAtts?.takeIf { it.isNotEmpty() }))
                                    for (va in voiceAtts!!) {
                                        onMessage?.invoke(msg.copy(content = "", attachments = listOf(va)))
                                    }
                                } else {
                                    onMessage?.invoke(msg)
                                }
                                // A polled reply also clears typing and the hourglass, since no
                                // WebSocket event may arrive to do it.
                                onTyping?.invoke(false)
                                onHourglass?.invoke(false)
                            }
                            // The first qualifying message ends polling; `break` delivers just
                            // that one, even if the page holds more.
                            mainHandler.post { stopFallbackPoll() }
                            break
                        }
                    }
                } catch (_: Exception) {}
            }
        })
    }

    // Media URL helper — resolves relative paths to full media URLs
    fun resolveMediaUrl(path: String): String {
        // Absolute URLs and `blob:`, `content:` and `file:` references pass through unchanged.
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        if (path.startsWith("blob:") || path.startsWith("content:") || path.startsWith("file:")) return path
        // Strip container path prefixes before encoding
        val cleaned = path
            .removePrefix("/root/.openclaw/workspace/")
            .removePrefix("/workspace/")
        // Each segment is encoded on its own so the slashes stay. `URLEncoder` writes a space as
        // `+` and a literal `+` as `%2B`, so "a b/c+d.png" becomes "a%20b/c%2Bd.png".
        val encoded = cleaned.split("/").joinToString("/") { seg ->
            java.net.URLEncoder.encode(seg, "UTF-8").replace("+", "%20")
        }
        // The result is on an API host under `/api/media/`, so the interceptor adds the Bearer
        // header when it is fetched through `okHttpClient`.
        return "$cellBase/api/media/$encoded"
    }

    fun disconnect() {
        stopFallbackPoll()
        // The token is cleared before the socket is closed, so the `onClosed` reconnect check
        // already sees it empty.
        sessionToken = ""
        webSocket?.close(1000, "bye")
        webSocket = null
    }

    /**
     * Shares the configured client, including its auth interceptor, with code that needs raw HTTP.
     */
    val okHttpClient: OkHttpClient get() = client

    fun getAvatarMeta(callback: (JSONObject?) -> Unit) {
        // Runs a blocking call on a new thread; `callback` runs on that thread, not on the main
        // thread, and gets null on any exception.
        Thread {
            try {
                val req = Request.Builder()
                    .url("$serverUrl/api/avatars/meta")
                    .addHeader("Authorization", "Bearer $sessionToken")
                    .build()
                val resp = client.newCall(req).execute()
                val body = resp.body?.string() ?: "{}"
                resp.close()
                // The body is parsed whatever the status code, so an error response that is still
                // JSON reaches the callback as a normal object.
                callback(JSONObject(body))
            } catch (e: Exception) {
                Log.e(TAG, "getAvatarMeta error: ${e.message}")
                callback(null)
            }
        }.start()
    }

    fun generateAvatars(callback: (JSONObject?) -> Unit) {
        Thread {
            try {
                val req = Request.Builder()
                    .url("$serverUrl/api/avatars/generate")
                    .addHeader("Authorization", "Bearer $sessionToken")
                    .post("{}".toRequestBody("application/json".toMediaType()))
                    .build()
                val resp = client.newCall(req).execute()
                val body = resp.body?.string() ?: "{}"
                resp.close()
                callback(JSONObject(body))
            } catch (e: Exception) {
                Log.e(TAG, "generateAvatars error: ${e.message}")
                callback(null)
            }
        }.start()
    }

    fun getAvatarImageUrl(index: Int, thumb: Boolean = true): String {
        // The session token is placed in the query string, so the URL works where no header can be
        // set, such as an image loader given only a URL.
        return "$serverUrl/api/avatars/image?index=$index&thumb=${if (thumb) "1" else "0"}&token=$sessionToken"
    }

    /**
     * Fire-and-forget: there is no callback, and failures are only logged.
     */
    fun saveAvatarCurrentIndex(index: Int) {
        Thread {
            try {
                val body = JSONObject().apply {
                    put("user_id", userId)
                    put("index", index)
                }
                val req = Request.Builder()
                    .url("$serverUrl/api/avatars/set-current")
                    .header("Authorization", "Bearer $sessionToken")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                val resp = client.newCall(req).execute()
                resp.close()
            } catch (e: Exception) {
                Log.e(TAG, "saveAvatarCurrentIndex error: ${e.message}")
            }
        }.start()
    }

    // region Parse
    private fun parseMessage(m: JSONObject): ChatMessage {
        // Entries that are not objects are skipped, and an empty result becomes null, so callers
        // test for null rather than for an empty list.
        val atts = m.optJSONArray("attachments")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val a = arr.optJSONObject(i) ?: return@mapNotNull null
                MessageAttachment(
                    type = a.optString("type", ""),
                    path = a.optString("path", ""),
                    mime = a.optString("mime", "")
                )
            }.takeIf { it.isNotEmpty() }
        }

        val btns = m.optJSONArray("buttons")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val b = arr.optJSONObject(i) ?: return@mapNotNull null
                ChatButton(
                    text = b.optString("text", ""),
                    callback = b.optString("callback", "")
                )
            }.takeIf { it.isNotEmpty() }
        }

        // Missing fields default to role "user", type "text" and `createdAt` 0; status is always
        // set to "delivered".
        return ChatMessage(
            id = m.optString("id", ""),
            role = m.optString("role", "user"),
            content = m.optString("content", ""),
            contentType = m.optString("content_type", "text"),
            createdAt = m.optLong("created_at", 0),
            metadata = m.optJSONObject("metadata"),
            status = "delivered",
            attachments = atts,
            buttons = btns
        )
    }
    // endregion

    /** Send a callback_data button press to the onboarding endpoint. */
    fun sendOnboardingCallback(callback: String, done: ((Boolean) -> Unit)? = null) {
        // Like the other thread helpers, `done` runs on the worker thread and receives true only
        // for a 2xx response.
        Thread {
            try {
                val body = JSONObject().put("callback", callback)
                val req = Request.Builder()
                    .url("$cellBase/api/onboarding/callback")
                    .header("Authorization", "Bearer $sessionToken")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                val resp = client.newCall(req).execute()
                val ok = resp.isSuccessful
                resp.close()
                done?.invoke(ok)
            } catch (e: Exception) {
                Log.e(TAG, "onboarding callback error: ${e.message}")
                done?.invoke(false)
            }
        }.start()
    }

    /**
     * The `conversationId` parameter shadows the property, so the message is deleted in the
     * conversation passed in, which may differ from the current one.
     */
    fun deleteMessage(messageId: String, conversationId: String, done: ((Boolean) -> Unit)? = null) {
        Thread {
            try {
                val body = JSONObject().apply {
                    put("message_id", messageId)
                    put("conversation_id", conversationId)
                }
                val req = Request.Builder()
                    .url("$cellBase/api/chat/delete-message")
                    .header("Authorization", "Bearer $sessionToken")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                val resp = client.newCall(req).execute()
                val ok = resp.isSuccessful
                resp.close()
                done?.invoke(ok)
            } catch (e: Exception) {
                Log.e(TAG, "delete message error: ${e.message}")
                done?.invoke(false)
            }
        }.start()
    }

    // Multi-conversation API
    fun getConversations(callback: (List<JSONObject>) -> Unit) {
        // The session token is sent both in the query and as a Bearer header; a non-2xx status or
        // an exception gives an empty list on the worker thread.
        Thread {
            try {
                val req = Request.Builder()
                    .url("$cellBase/api/conversations?token=$sessionToken")
                    .header("Authorization", "Bearer $sessionToken")
                    .get().build()
                val resp = client.newCall(req).execute()
                if (resp.isSuccessful) {
                    val body = resp.body?.string() ?: "{}"
                    resp.close()
                    val json = JSONObject(body)
                    val arr = json.optJSONArray("conversations") ?: JSONArray()
                    // `getJSONObject` throws on any entry that is not an object, and the catch
                    // then turns the whole result into an empty list.
                    val list = (0 until arr.length()).map { arr.getJSONObject(it) }
                    callback(list)
                } else {
                    resp.close()
                    callback(emptyList())
                }
            } catch (e: Exception) {
                Log.e(TAG, "getConversations error: ${e.message}")
                callback(emptyList())
            }
        }.start()
    }

    fun createConversation(title: String = "New conversation", callback: (JSONObject?) -> Unit) {
        Thread {
            try {
                val body = JSONObject().put("title", title)
                val req = Request.Builder()
                    .url("$cellBase/api/conversations?token=$sessionToken")
                    .header("Authorization", "Bearer $sessionToken")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // The callback gets the parsed server reply on success and null on a non-2xx
                // status or an exception.
                val resp = client.newCall(req).execute()
                if (resp.isSuccessful) {
                    val result = JSONObject(resp.body?.string() ?: "{}")
                    resp.close()
                    callback(result)
                } else {
                    resp.close()
                    callback(null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "createConversation error: ${e.message}")
                callback(null)
            }
        }.start()
    }

    fun deleteConversation(convId: String, callback: (Boolean) -> Unit) {
        Thread {
            try {
                // `convId` is put into the path as given, without URL-encoding.
                val req = Request.Builder()
                    .url("$cellBase/api/conversations/$convId?token=$sessionToken")
                    .header("Authorization", "Bearer $sessionToken")
                    .delete().build()
                val resp = client.newCall(req).execute()
                val ok = resp.isSuccessful
                resp.close()
                callback(ok)
            } catch (e: Exception) {
                Log.e(TAG, "deleteConversation error: ${e.message}")
                callback(false)
            }
        }.start()
    }

    /**
     * Check that the server is alive.
     * GET /health on the effective base URL — 2xx = alive, no auth needed.
     */
    fun checkHealth(callback: (Boolean) -> Unit) {
        // Checks `cellBase`, not always the master. No token is sent, and `callback` runs on an
        // OkHttp thread rather than the main thread.
        val url = "$cellBase/health"
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false)
            }
            override fun onResponse(call: Call, response: Response) {
                response.close()
                callback(response.isSuccessful)
            }
        })
    }

    companion object {
        private const val TAG = "ApiClient"
    }
}
