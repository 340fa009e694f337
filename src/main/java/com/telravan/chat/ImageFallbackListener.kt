/*
 * Coil listener for a first image request that starts a second request at full resolution once the
 * first one finishes. If the first request succeeds, the success source is reloaded into the
 * success views, and ImageVisibilityDownloadListener then handles visibility and caching. If it
 * fails, the error source is loaded into the error views under ImageVisibilityListener. Start and
 * cancel do nothing, so a cancelled first request starts no second load.
 */
package com.telravan.chat

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Size
import java.io.File

/**
 * 首次请求结束后（成功或失败）以原始尺寸重新加载图片
 */
class ImageFallbackListener(
    private val errorImageView: ImageView,
    private val errorLoadSource: Any?,
    private val errorBlurView: ImageView,
    private val errorProgressBg: FrameLayout,
    private val successImageView: ImageView,
    private val successLoadSource: Any?,
    private val successBlurView: ImageView,
    private val successProgressBg: FrameLayout,
    private val cachedFile: File?,
    private val src: String,
    private val adapter: MessageAdapter,
    private val ctx: Context
) : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}

    /**
     * Each follow-up request has a different listener type, so it cannot start another reload.
     * Size.ORIGINAL makes Coil decode at the source's own dimensions instead of the view's.
     */
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        val loader = Coil.imageLoader(successImageView.context)
        val fullReq = ImageRequest.Builder(successImageView.context)
            .data(successLoadSource)
            .target(successImageView)
            .crossfade(300)
            .size(Size.ORIGINAL)
            .listener(ImageVisibilityDownloadListener(
                imageView = successImageView,
                blurView = successBlurView,
                progressBg = successProgressBg,
                cachedFile = cachedFile,
                src = src,
                adapter = adapter,
                ctx = ctx
            ))
            .build()
        loader.enqueue(fullReq)
    }

    /**
     * This path uses only the error-side views and source. No download listener is attached, so a
     * failed first load never starts background caching.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        val loader = Coil.imageLoader(errorImageView.context)
        val fallbackReq = ImageRequest.Builder(errorImageView.context)
            .data(errorLoadSource)
            .target(errorImageView)
            .crossfade(300)
            .size(Size.ORIGINAL)
            .listener(ImageVisibilityListener(
                imageView = errorImageView,
                blurView = errorBlurView,
                progressBg = errorProgressBg
            ))
            .build()
        loader.enqueue(fallbackReq)
    }
}
