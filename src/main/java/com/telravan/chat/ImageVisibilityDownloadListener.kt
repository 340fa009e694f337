/*
 * Coil listener that, when a load succeeds, shows the image, hides its blur and progress views and
 * may start a cache download. Start, cancel and error leave the views unchanged.
 */
package com.telravan.chat

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File

/**
 * 图片可见性 + 下载监听器
 * 可见性处理 + 本地缓存下载
 */
class ImageVisibilityDownloadListener(
    private val imageView: ImageView,
    private val blurView: ImageView,
    private val progressBg: FrameLayout,
    private val cachedFile: File?,
    private val src: String,
    private val adapter: MessageAdapter,
    private val ctx: Context
) : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}
    override fun onError(request: ImageRequest, result: ErrorResult) {}

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        imageView.visibility = View.VISIBLE
        blurView.visibility = View.GONE
        progressBg.visibility = View.GONE

        // 后台下载缓存
        if (cachedFile == null && src.startsWith("http")) {
            // Runs only when no cached file was given and src starts with "http". A new thread
            // starts on every such success.
            Thread(ImageCacheTask(src, adapter, ctx)).start()
        }
    }
}
