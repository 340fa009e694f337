/*
 * Coil listener that swaps placeholders for the loaded image: on success the image is shown and
 * the blur and progress views are hidden.
 */
package com.telravan.chat

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * 图片可见性监听器
 */
class ImageVisibilityListener(
    private val imageView: ImageView,
    private val blurView: ImageView,
    private val progressBg: FrameLayout
) : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}
    /**
     * On error nothing changes, so the blur and progress views stay visible.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {}

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        imageView.visibility = View.VISIBLE
        blurView.visibility = View.GONE
        progressBg.visibility = View.GONE
    }
}
