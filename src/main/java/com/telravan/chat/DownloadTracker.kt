package com.telravan.chat

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import okhttp3.Request

/**
 * Downloads of media files to the app's files dir, downloads/<hash of the URL>/<file name>.
 * Progress and the end state are posted to the main looper.
 */
object DownloadTracker {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun root(context: Context): File = File(context.filesDir, "downloads")

    /** Where the download of this URL is kept under that name. */
    fun fileFor(context: Context, url: String, name: String): File =
        File(File(root(context), MediaCache.key(url)), name)

    /** Every downloaded file. */
    fun files(context: Context): List<File> = MediaCache.filesUnder(root(context))

    /** 1023 gives "1023 B", 1536 gives "1.5 KB"; each unit is 1024 of the one below. */
    fun formatSize(context: Context, bytes: Long): String = when {
        bytes < 1024L -> context.getString(R.string.size_bytes, bytes)
        bytes < 1024L * 1024 -> context.getString(R.string.size_kb, bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> context.getString(R.string.size_mb, bytes / (1024.0 * 1024))
        else -> context.getString(R.string.size_gb, bytes / (1024.0 * 1024 * 1024))
    }

    /**
     * Fetches url through the ApiClient's client (its interceptor adds the session token for
     * /api/media/) into fileFor(url, name). A total of -1 means the server sent no length.
     */
    fun download(
        context: Context,
        api: ApiClient,
        url: String,
        name: String,
        onProgress: (Long, Long) -> Unit,
        onDone: (Boolean, File?) -> Unit
    ) {
        val target = fileFor(context, url, name)
        Thread {
            val ok = try {
                api.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) return@use false
                    target.parentFile?.mkdirs()
                    val tmp = File(target.parentFile, ".part")
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        tmp.outputStream().use { out ->
                            val buf = ByteArray(16 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                val now = done
                                mainHandler.post { onProgress(now, total) }
                            }
                        }
                    }
                    tmp.renameTo(target)
                }
            } catch (_: Exception) { false }
            mainHandler.post { onDone(ok, if (ok) target else null) }
        }.start()
    }

    private fun mimeOf(file: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"

    /** Copies a file into the device's Downloads; false when it could not be written. */
    fun saveToDownloads(context: Context, file: File): Boolean = try {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.MIME_TYPE, mimeOf(file))
        }
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        context.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        true
    } catch (_: Exception) { false }

    /** Offers a file to other apps through the app's FileProvider. */
    fun share(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeOf(file)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, file.name))
    }
}
