/*
 * Completion callback for a file download, called with a success flag and the downloaded file. It
 * clears the shared isDownloading flag, hides the circular progress and shows the icon again, then
 * styles the icon and status text as either a finished download or an error.
 */
package com.telravan.chat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

internal class FileDownloadCallback(
    private val isDownloading: Ref.BooleanRef,
    private val progressView: CircularProgressView,
    private val iconText: TextView,
    private val adapter: MessageAdapter,
    private val ext: String,
    private val circleBg: View,
    private val statusView: TextView,
    private val ctx: Context,
    private val tm: ThemeManager,
) : (Boolean, File?) -> Unit {
    override fun invoke(success: Boolean, file: File?) {
        // Reset whatever the outcome; since it is a Ref, the change is seen by every holder of it.
        isDownloading.element = false
        progressView.visibility = View.GONE
        iconText.visibility = View.VISIBLE
        if (success) {
            iconText.text = adapter.getFileEmoji(ext)
            iconText.setTextColor(Color.WHITE)
            circleBg.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(tm.accentColor) }
            statusView.text = ctx.getString(R.string.downloaded)
            statusView.setTextColor(tm.accentColor)
        } else {
            // On failure the icon reverts to a down arrow, and the file argument is not used.
            iconText.text = "↓"
            statusView.text = ctx.getString(R.string.download_error)
            statusView.setTextColor(0xFFEF4444.toInt())
        }
    }
}
