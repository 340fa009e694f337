package com.telravan.chat

import android.app.AlertDialog
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Gallery: the media files the app holds (the media cache and the downloads), filtered by kind;
 * a tap offers save and share.
 */
class GalleryActivity : MenuScreenActivity() {

    /** "", "image" or "video". */
    private var filter = ""

    override fun buildUI() {
        val column = screen(getString(R.string.gallery_title))
        val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for ((kind, label) in listOf("" to R.string.gallery_filter_all, "image" to R.string.gallery_filter_images,
                "video" to R.string.gallery_filter_videos)) {
            tabs.addView(TextView(this).apply {
                text = getString(label)
                textSize = FontManager.scaled(15f)
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(8), dp(12), dp(8))
                setTextColor(if (kind == filter) ThemeManager.accentColor else ThemeManager.secondaryTextColor)
                setOnClickListener { filter = kind; buildUI() }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        column.addView(tabs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val files = (MediaCache.files(this) + DownloadTracker.files(this))
            .filter { filter.isEmpty() || MediaCache.kind(it.name) == filter }
            .sortedByDescending { it.lastModified() }
        if (files.isEmpty()) column.section(getString(R.string.gallery_empty))
        for (file in files) {
            column.row("${MediaCache.kindEmoji(file.name)}  ${file.name}", DownloadTracker.formatSize(this, file.length())) { offer(file) }
        }
    }

    private fun offer(file: File) {
        AlertDialog.Builder(this)
            .setTitle(file.name)
            .setItems(arrayOf(getString(R.string.btn_save), getString(R.string.btn_share))) { _, which ->
                if (which == 0) {
                    val ok = DownloadTracker.saveToDownloads(this, file)
                    Toast.makeText(this, if (ok) R.string.saved_ok else R.string.save_error, Toast.LENGTH_SHORT).show()
                } else {
                    DownloadTracker.share(this, file)
                }
            }
            .show()
    }
}
