package com.telravan.chat

import android.content.Context
import okhttp3.Request

/** Fetches the image at [src] and stores it in the media cache; failures are ignored. */
internal class ImageCacheTask(
    private val src: String,
    private val adapter: MessageAdapter,
    private val ctx: Context,
) : Runnable {
    override fun run() {
        try {
            val req = Request.Builder().url(src).build()
            // execute() blocks until the response arrives, so this task must run off the main
            // thread.
            val resp = adapter.api.okHttpClient.newCall(req).execute()
            // Error statuses leave body null, so nothing is cached; the bytes are read before the
            // response is closed.
            val body = if (resp.isSuccessful) resp.body?.bytes() else null
            resp.close()
            body?.let { MediaCache.cacheMedia(ctx, src, it) }
        } catch (_: Exception) {}
    }
}
