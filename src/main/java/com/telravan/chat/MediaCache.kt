package com.telravan.chat

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Media fetched for the chat, kept under the app's cache as media/<hash of the URL>/<file name>,
 * so each URL has one folder and the file keeps its own name.
 */
object MediaCache {

    fun root(context: Context): File = File(context.cacheDir, "media")

    /** A stable folder name for a URL. */
    fun key(url: String): String =
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The last path segment of a URL without its query, e.g. "a%20b.png?x=1" gives "a b.png". */
    fun fileName(url: String): String {
        val segment = url.substringBefore('?').substringAfterLast('/')
        val name = try { java.net.URLDecoder.decode(segment, "UTF-8") } catch (_: Exception) { segment }
        return name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifEmpty { "media" }
    }

    /** The cached file for a URL, or null when it has not been stored. */
    fun cachedFile(context: Context, url: String): File? =
        File(root(context), key(url)).listFiles()?.firstOrNull { it.isFile && it.length() > 0 && !it.name.startsWith(".") }

    fun cacheMedia(context: Context, url: String, bytes: ByteArray) {
        val dir = File(root(context), key(url)).apply { mkdirs() }
        // Written aside first, so a reader never sees half a file.
        val tmp = File(dir, ".part")
        tmp.writeBytes(bytes)
        tmp.renameTo(File(dir, fileName(url)))
    }

    private val IMAGE = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic")
    private val VIDEO = setOf("mp4", "webm", "mkv", "mov", "3gp", "avi")
    private val AUDIO = setOf("mp3", "ogg", "oga", "opus", "wav", "m4a", "aac", "flac")

    /** "image", "video", "audio" or "file", by the name's extension. */
    fun kind(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        in IMAGE -> "image"
        in VIDEO -> "video"
        in AUDIO -> "audio"
        else -> "file"
    }

    /** The emoji of the name's kind: 🖼️, 🎬, 🎵 or 📄. */
    fun kindEmoji(name: String): String = when (kind(name)) { "image" -> "🖼️"; "video" -> "🎬"; "audio" -> "🎵"; else -> "📄" }

    /** Every cached file. */
    fun files(context: Context): List<File> = filesUnder(root(context))

    /** The finished files in a folder and below it; ".part" files are being written. */
    fun filesUnder(dir: File): List<File> = dir.walk().filter { it.isFile && !it.name.startsWith(".") }.toList()
}
