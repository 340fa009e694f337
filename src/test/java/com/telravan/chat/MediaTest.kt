/*
 * Robolectric tests run a ChatActivity against a stub ChatServer and check how media in messages
 * is drawn and fetched: images with a cache and a failure state, file cards with download progress
 * and an action menu, voice clips that share one player, and media paths in message text that
 * become clickable spans. Each test starts a fresh server in startServer and closes it in
 * stopServer, so the request counts from gets only cover that test. To find a row, the recycler is
 * scrolled to the newest matching message and laid out, and the bubble's second child is taken as
 * the media column. reply adds an assistant message straight into the server's conversation, so
 * the tests reopen the chat to see it. playable registers a clip with Robolectric's MediaPlayer
 * shadow and must run before that clip is played.
 */
package com.telravan.chat

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    /**
     * Set again before every test, so no server state carries over between tests.
     */
    private lateinit var server: ChatServer

    @Before fun startServer() { server = ChatServer().start() }
    @After fun stopServer() = server.close()

    /**
     * Only spaces are encoded, so "my photo.png" becomes
     * "<server>/api/media/uploads/my%20photo.png". gets matches logged request lines exactly, so
     * it must encode the name the same way as the app's request.
     */
    private fun url(name: String) = "${server.url}/api/media/uploads/${name.replace(" ", "%20")}"
    private fun gets(name: String) = server.requests.count { it == "GET /api/media/uploads/${name.replace(" ", "%20")}" }

    /** The row of the newest message that matches, laid out now. */
    private fun lastRow(chat: Activity, match: (ChatMessage) -> Boolean = { true }): View {
        // Date separators, the hourglass and the typing indicator are skipped, so pos is a real
        // message. If nothing matches, indexOfLast gives -1 and the holder lookup below fails on
        // the null.
        val pos = adapter(chat).items.indexOfLast { !it.isDateSeparator && !it.isHourglass && !it.isTypingIndicator && match(it) }
        val rv = recycler(chat)
        // Scrolling and then laying out at once makes sure a view holder exists for pos, even for
        // a row that was off screen.
        rv.scrollToPosition(pos)
        layoutNow(rv)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * The assertions index into the children of this column: child 0 is the image frame, the file
     * card or the voice row.
     */
    private fun media(row: View) = row.findViewById<LinearLayout>(R.id.bubbleContainer).getChildAt(1) as LinearLayout

    /**
     * The id comes from the current message count, so with 3 messages the new id is "r3".
     * created_at is in seconds. Only the server sees the new message, so the tests open the chat
     * again afterwards.
     */
    private fun reply(vararg attachment: Pair<String, String>, text: String = "") = server.conversation().messages.add(
        JSONObject().put("id", "r${server.conversation().messages.size}").put("role", "assistant").put("content", text)
            .put("created_at", System.currentTimeMillis() / 1000).put("attachments", JSONArray(attachment.map { (type, path) ->
                JSONObject().put("type", type).put("path", path) })))

    /** Lets Robolectric's MediaPlayer play the downloaded copy of a media file for 1 s. */
    private fun playable(name: String) = ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(DownloadTracker.fileFor(ctx, url(name), name).path), ShadowMediaPlayer.MediaInfo(1000, 0))

    /**
     * Moves the main looper clock forward by ms, which runs delayed callbacks such as playback
     * progress and the end of a clip.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun imageShowsIsCachedAndFallsBack() {
        // The same intent is reused, so each openChat below reopens this one conversation.
        val intent = chatIntent(server)
        val chat = openChat(server, intent)
        val png = ChatServer.avatar(1, 32)
        // A half-written copy is no cached file.
        File(MediaCache.root(ctx), MediaCache.key(url("my photo.png"))).apply { mkdirs() }.resolve(".part").writeBytes(png.copyOf(9))
        // A ".part" file is placed under the cache key's directory. cachedFile must still return
        // null, so only a complete copy counts as cached.
        assertNull(MediaCache.cachedFile(ctx, url("my photo.png")))
        attach(chat, "my photo.png", png, "image/png")
        // The image frame is tagged with the address it loads, which lets a test tie a view to its
        // file.
        val frame = media(lastRow(chat)).getChildAt(0) as FrameLayout
        assertEquals(url("my photo.png"), frame.tag)
        // In order, the frame's children are the blurred placeholder, the image and the progress
        // indicator.
        val (blur, image, progress) = (0..2).map { frame.getChildAt(it) }
        waitFor(what = "the image") { image.visibility == View.VISIBLE }
        assertEquals(listOf(View.GONE, View.GONE), listOf(blur.visibility, progress.visibility))
        waitFor(what = "the cached copy") { MediaCache.cachedFile(ctx, url("my photo.png")) != null }
        assertArrayEquals(png, MediaCache.cachedFile(ctx, url("my photo.png"))!!.readBytes())

        // This is the GET count after the first load. The assertion after the reopen checks that
        // the cached copy was used and nothing was fetched again.
        val fetched = gets("my photo.png")
        val again = openChat(server, intent)
        // The test waits for the history text so that the reopened chat has the message before its
        // row is looked up.
        waitFor(what = "the history") { contents(again).lastOrNull() == "Saved to /workspace/uploads/my photo.png" }
        val image2 = (media(lastRow(again)).getChildAt(0) as FrameLayout).getChildAt(1)
        waitFor(what = "the cached image") { image2.visibility == View.VISIBLE }
        assertEquals(fetched, gets("my photo.png"))

        // gone.png was never uploaded, so every fetch of it fails.
        reply("image" to "/workspace/uploads/gone.png")
        val third = openChat(server, intent)
        // Two GETs are expected, the first try and the fallback request, before the row is
        // checked.
        waitFor(what = "the fallback request") { gets("gone.png") == 2 }
        val failed = media(lastRow(third)).getChildAt(0) as FrameLayout
        // After the failure, the placeholder and the spinner stay VISIBLE, and the image is
        // INVISIBLE, so it keeps its space.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.VISIBLE), (0..2).map { failed.getChildAt(it).visibility })
    }

    @Test
    fun fileCardDownloadsThenOffersOpenSaveAndShare() {
        val intent = chatIntent(server)
        val chat = openChat(server, intent)
        attach(chat, "report.pdf", ByteArray(3000) { it.toByte() }, "application/pdf")
        // With no match, lastRow takes the newest message. The own card below takes the newest
        // user message, so the test holds two cards for the same file.
        val card = media(lastRow(chat)).getChildAt(0) as LinearLayout
        val icon = (card.getChildAt(0) as FrameLayout).getChildAt(0) as TextView
        val progress = (card.getChildAt(0) as FrameLayout).getChildAt(1) as CircularProgressView
        val (name, status) = (0..1).map { (card.getChildAt(1) as LinearLayout).getChildAt(it) as TextView }
        // Before any download, the icon is the download arrow and the status shows the extension
        // in upper case: "pdf" gives "PDF".
        assertEquals(listOf("↓", "report.pdf", "PDF"), listOf(icon, name, status).map { it.text.toString() })
        name.performClick()
        // Tapping the name lets it expand to 5 lines.
        assertEquals(5, name.maxLines)

        val own = media(lastRow(chat) { it.role == "user" }).getChildAt(0) as LinearLayout
        // The first tap starts the download, and the progress view appears at once.
        card.performClick()
        assertEquals(View.VISIBLE, progress.visibility)
        waitFor(what = "the download") { status.text == ctx.getString(R.string.downloaded) }
        // When the download is done, the progress reads full (1f) and is hidden, and the arrow
        // becomes the adapter's emoji for "pdf".
        assertEquals(1f, progress.progress)
        assertEquals(View.GONE, progress.visibility)
        assertEquals(adapter(chat).getFileEmoji("pdf"), icon.text.toString())

        // On a downloaded card, a second tap opens the action menu and does not download again.
        card.performClick()
        val menu = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
        // Labels are matched with endsWith because each menu entry has something in front of its
        // text.
        for (action in listOf(R.string.action_open_browser, R.string.action_save)) assertTrue(menu.any { it.text.endsWith(ctx.getString(action)) })
        menu.first { it.text.endsWith(ctx.getString(R.string.action_share)) }.performClick()
        // Share starts a chooser whose EXTRA_INTENT holds an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, shadowOf(chat).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // The own card, drawn before the download, shows it on a tap.
        own.performClick()
        assertEquals(ctx.getString(R.string.downloaded), ((own.getChildAt(1) as LinearLayout).getChildAt(1) as TextView).text)

        // missing.zip does not exist on the server, so its download must fail.
        reply("file" to "/workspace/uploads/missing.zip")
        val again = openChat(server, intent)
        // The wait is for the attachment rather than the text, since this reply has empty content.
        waitFor(what = "the history") { shown(again).lastOrNull()?.attachments?.any { it.path.endsWith("missing.zip") } == true }
        val missing = media(lastRow(again)).getChildAt(0) as LinearLayout
        missing.performClick()
        val missingStatus = (missing.getChildAt(1) as LinearLayout).getChildAt(1) as TextView
        waitFor(what = "the download error") { missingStatus.text == ctx.getString(R.string.download_error) }
        // After the error, the icon stays the download arrow and does not show the file-type
        // emoji.
        assertEquals("↓", ((missing.getChildAt(0) as FrameLayout).getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun voiceMessagesPlayOneAtATimeAndResetAtTheEnd() {
        val chat = openChat(server)
        // Both clips are registered before they are attached, so either one can be played.
        playable("a.ogg"); playable("b.ogg")
        // Attaches a clip and returns the newest row's play button and the container of its
        // waveform bars.
        fun voice(name: String): Pair<Button, LinearLayout> {
            attach(chat, name, ByteArray(100), "audio/ogg")
            // The reply's voice part comes as a message of its own, after its text.
            val row = media(lastRow(chat)).getChildAt(0) as LinearLayout
            return row.getChildAt(0) as Button to row.getChildAt(1) as LinearLayout
        }
        val (playA, _) = voice("a.ogg")
        // The playback manager keys a clip by message id and path joined with "|", for example
        // "<id>|/workspace/uploads/a.ogg".
        val keyA = shown(chat).last().id + "|/workspace/uploads/a.ogg"
        val ownA = media(lastRow(chat) { it.role == "user" }).getChildAt(0) as LinearLayout
        playA.performClick()
        waitFor(what = "a to play") { AudioPlaybackManager.isPlaying(keyA) }
        assertEquals("⏸", playA.text)
        // The own row of a.ogg, drawn before the download, gets its bars when it plays.
        fun heights() = (ownA.getChildAt(1) as LinearLayout).let { bars -> (0 until bars.childCount).map { bars.getChildAt(it).layoutParams.height } }
        // These are the bar heights before the own row plays. The wait below passes only once
        // playback changes them.
        val flat = heights()
        (ownA.getChildAt(0) as Button).performClick()
        waitFor(what = "the own row's waveform") { heights() != flat }
        playA.performClick()

        val (playB, firstBars) = voice("b.ogg")
        // Each voice row has exactly WAVE_BARS bars.
        assertEquals(MessageAdapter.WAVE_BARS, firstBars.childCount)
        playB.performClick()
        waitFor(what = "b to play") { playB.text == "⏸" }
        // Starting b stops a, so only one clip plays at a time.
        assertFalse(AudioPlaybackManager.isPlaying(keyA))
        // A new message redraws every row: the row drawn again follows the clip.
        type(chat, "thanks")
        // The echo reply changes the list, so rows bind again and the test can check a freshly
        // drawn row.
        waitFor(what = "the reply") { contents(chat).last() == "You said: thanks" }
        val redrawn = media(lastRow(chat) { it.attachments?.any { a -> a.path.endsWith("b.ogg") } == true }).getChildAt(0) as LinearLayout
        val (playB2, bars) = redrawn.getChildAt(0) as Button to redrawn.getChildAt(1) as LinearLayout
        // The freshly bound row still shows pause, so its state comes from the playback manager
        // and not from the old view.
        assertEquals("⏸", playB2.text)
        // Played bars are the ones painted in the theme's accent colour.
        fun played() = (0 until bars.childCount).count { (bars.getChildAt(it).background as android.graphics.drawable.ColorDrawable).color == ThemeManager.accentColor }
        idleFor(500)
        // After 500 ms of the 1000 ms clip, some bars are played but not all of them.
        assertTrue(played() in 1 until MessageAdapter.WAVE_BARS)
        idleFor(600)
        // 1100 ms in total is past the 1 s that playable set, so the clip has ended: the button is
        // back to ▶ and no bar is coloured.
        assertEquals("▶", playB2.text)
        assertEquals(0, played())
    }

    @Test
    fun mediaNamedInTextBecomesTappableSpans() {
        val intent = chatIntent(server)
        // The text holds a web link and a workspace path, and ends with a period that must not
        // become part of the span.
        reply(text = "See https://files.example/a.pdf then /workspace/uploads/pic.png.")
        // The controller is kept so that the activity can be destroyed at the end.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        val chat = controller.get()
        waitFor(what = "the history") { contents(chat).lastOrNull()?.startsWith("See ") == true }
        val row = lastRow(chat)
        val text = row.findViewById<TextView>(R.id.messageText).text as Spanned
        val spans = text.getSpans(0, text.length, MessageAdapter.MediaClickSpan::class.java).sortedBy { text.getSpanStart(it) }
        // "See " is 4 characters, so the link starts at 4, and its 27 characters end at 30. " then
        // " covers 31 to 36, so the 26-character path runs from 37 to 62, and the period is left
        // out. pdf becomes a file, png an image, and the workspace path is mapped to its uploads
        // address.
        assertEquals(listOf(MediaSpan(4..30, "file", "a.pdf", "https://files.example/a.pdf"),
            MediaSpan(37..62, "image", "pic.png", url("pic.png"))), spans.map { it.media })
        // The media span stands in place of an automatic link; no URLSpan covers the link.
        assertEquals(0, text.getSpans(4, 31, URLSpan::class.java).size)

        // The first tap on the image span adds an image frame tagged with its address, and the
        // second tap removes it again.
        spans[1].onClick(row)
        assertEquals(url("pic.png"), media(row).getChildAt(0).tag)
        spans[1].onClick(row)
        assertEquals(0, media(row).childCount)
        // The file span opens the same action menu as a file card.
        spans[0].onClick(row)
        val menu = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(menu.any { it.endsWith(ctx.getString(R.string.action_share)) })

        playable("song.ogg")
        attach(chat, "song.ogg", ByteArray(100), "audio/ogg")
        // The row with non-empty content is the text message, not the row that holds only the
        // clip.
        val songRow = lastRow(chat) { it.content.isNotEmpty() }
        val songText = songRow.findViewById<TextView>(R.id.messageText)
        val button = media(songRow).getChildAt(0) as Button
        // The path inside the text is shown as a play mark followed by the file name.
        assertEquals("Saved to ▶ song.ogg", songText.text.toString())
        (songText.text as Spanned).getSpans(0, songText.length(), MessageAdapter.MediaClickSpan::class.java).single().onClick(songText)
        // While playing, the span shows ⏸ and adds position / duration, where 1000 ms gives
        // "0:01".
        waitFor(what = "the song to play") { songText.text.startsWith("Saved to ⏸ song.ogg  0:00 / 0:01") }
        // The row's button follows the same clip as the span in the text.
        assertEquals("⏸  song.ogg", button.text.toString())
        // Drawn again for a new message, the span keeps its player.
        type(chat, "more")
        waitFor(what = "the reply") { contents(chat).last() == "You said: more" }
        val again = lastRow(chat) { it.content.startsWith("Saved to") }
        val (againText, againButton) = again.findViewById<TextView>(R.id.messageText) to media(again).getChildAt(0) as Button
        assertEquals("⏸  song.ogg", againButton.text.toString())
        // 1100 ms passes the end of the 1 s clip, so both the text and the button reset to ▶.
        idleFor(1100)
        assertEquals("Saved to ▶ song.ogg", againText.text.toString())
        assertEquals("▶  song.ogg", againButton.text.toString())

        val players = mutableListOf<ShadowMediaPlayer>()
        // The listener records every MediaPlayer created from here on, and single() checks that
        // the tap created exactly one.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        againButton.performClick()
        controller.pause().stop().destroy()
        // Destroying the activity must release the player and leave it in END state.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }
}
