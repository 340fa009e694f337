/*
 * Download progress callback taking bytes downloaded and total bytes, updating a circular progress
 * view and a size status text.
 */
package com.telravan.chat

import android.content.Context
import android.widget.TextView

internal class FileProgressListener(
    private val progressView: CircularProgressView,
    private val statusView: TextView,
    private val ctx: Context,
) : (Long, Long) -> Unit {
    override fun invoke(dl: Long, total: Long) {
        // A total of zero or less shows only the downloaded size and leaves progress unchanged;
        // otherwise 512 of 2048 bytes, for example, gives progress 0.25.
        if (total > 0) {
            progressView.progress = dl.toFloat() / total.toFloat()
            val dlStr = DownloadTracker.formatSize(ctx, dl)
            val totalStr = DownloadTracker.formatSize(ctx, total)
            statusView.text = "$dlStr / $totalStr"
        } else {
            statusView.text = DownloadTracker.formatSize(ctx, dl)
        }
    }
}
