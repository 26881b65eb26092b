/*
 * Scales a TextureView's content about its center to a given width-to-height ratio, either fitted
 * or cropped; geometry updates and size changes both recompute the matrix.
 */
package com.draritro.birdy.ui.detail

import android.content.Context
import android.graphics.Matrix
import android.view.TextureView
import kotlin.math.max
import kotlin.math.min

internal class AspectRatioVideoTexture(
    context: Context
) : TextureView(context) {
    private var ratio = 0f
    private var crop = false

    fun setVideoGeometry(ratio: Float, crop: Boolean) {
        this.ratio = ratio
        this.crop = crop
        updateTransform()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateTransform()
    }

    fun updateTransform() {
        // Stays invisible until both the view size and a positive ratio are known.
        if (width <= 0 || height <= 0 || ratio <= 0f) {
            alpha = 0f
            return
        }
        val viewRatio = width.toFloat() / height.toFloat()
        // Example: a square view with ratio 2 scales by 1 by 0.5 when fitted and by 2 by 1 when
        // cropped.
        val scaleX = if (crop) max(1f, ratio / viewRatio) else min(1f, ratio / viewRatio)
        val scaleY = if (crop) max(1f, viewRatio / ratio) else min(1f, viewRatio / ratio)
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY, width / 2f, height / 2f)
        setTransform(matrix)
        alpha = 1f
    }
}
