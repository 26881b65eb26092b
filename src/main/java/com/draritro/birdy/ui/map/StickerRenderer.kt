package com.draritro.birdy.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.asin

/**
 * Renders a teardrop/map-pin shape with a small round photo centered in its head,
 * filled with a color derived from the photo average color.
 */
internal object StickerRenderer {

    private const val PIN_WIDTH_DP = 48f
    private const val PIN_HEIGHT_DP = 56f
    private const val PHOTO_SIZE_DP = 38f
    private const val BORDER_WIDTH_DP = 2.5f

    private const val FALLBACK_FILL = 0xFFF9F5F0.toInt()

    /**
     * Renders teardrop shape with small flat photo inside the round part.
     * 
     * @param photo The decoded bitmap of the bird.
     * @param density The screen density, e.g., 2.0f or 3.0f.
     */
    fun render(photo: Bitmap?, density: Float = 2.0f): Bitmap {
        // Sizes truncate to whole pixels: at density 2 the pin is 96 x 112 px and the photo radius
        // is 38 px.
        val pinW = (PIN_WIDTH_DP * density).toInt()
        val pinH = (PIN_HEIGHT_DP * density).toInt()
        val bmp = Bitmap.createBitmap(pinW, pinH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        
        // Horizontal center of the pin.
        val cx = pinW / 2f
        val photoRadius = PHOTO_SIZE_DP * density / 2f
        
        // The photo circle center in pixels. With a top inset of BORDER_WIDTH_DP,
        // the image center is at BORDER_WIDTH_DP + photoRadius from the top.
        val cyCircle = BORDER_WIDTH_DP * density + photoRadius
        
        // Pin tip coordinate at the bottom.
        val cyTip = pinH.toFloat()

        // Without a photo the pin uses translucent grey.
        val fillColor: Int = photo?.let {
            averageColorBlendedWhite(it)
        } ?: Color.argb(230, 192, 192, 192)

        // Draw white/colored shadow and fill for the teardrop; its head radius reaches the top edge
        val pinPath = teardropPath(cx, cyCircle, cyCircle, cyTip)
        
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fillColor
            // Setting alpha after color replaces the color's own alpha, so both the grey and the
            // opaque photo color end at 230.
            alpha = 230 // 0.9 alpha
            setShadowLayer(3f * density, 0f, 1f * density, Color.argb(64, 0, 0, 0))
        }
        // This pass also fills the pin; its shadow is blurred 3 dp and offset 1 dp down.
        canvas.drawPath(pinPath, shadowPaint)

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fillColor
            alpha = 230 // 0.9 alpha
        }
        canvas.drawPath(pinPath, fillPaint)

        // Draw the photo clip in the top circle
        val photoRect = RectF(
            cx - photoRadius,
            cyCircle - photoRadius,
            cx + photoRadius,
            cyCircle + photoRadius
        )
        
        // The save/restore pair keeps the oval clip from outlasting the photo.
        canvas.save()
        val ovalClip = Path().apply { addOval(photoRect, Path.Direction.CW) }
        canvas.clipPath(ovalClip)
        
        if (photo != null) {
            drawCenterCrop(canvas, photo, photoRect)
        } else {
            val fbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FALLBACK_FILL }
            canvas.drawRect(photoRect, fbPaint)
        }
        
        canvas.restore()

        return bmp
    }

    /** Teardrop path: The map-pin shape, with the tip positioned at the bottom of the canvas. */
    private fun teardropPath(cx: Float, cyCircle: Float, radius: Float, cyTip: Float): Path {
        // Pin bottom tip is at (cx, cyTip); the arc runs between the tangent points toward the tip
        val theta = asin((radius / (cyTip - cyCircle)).coerceIn(-1f, 1f))
        val startDeg = Math.toDegrees(Math.PI / 2.0 - theta).toFloat()
        // Android angles grow clockwise from +x, so 90° points at the tip. Example: start 51.5°,
        // sweep -283°, going over the top to the left tangent point at 128.5°.
        val sweepDeg = -(360f - (Math.toDegrees(theta + Math.PI / 2.0).toFloat() - startDeg))

        val circleRectF = RectF(cx - radius, cyCircle - radius, cx + radius, cyCircle + radius)

        return Path().apply {
            arcTo(circleRectF, startDeg, sweepDeg, true)
            lineTo(cx, cyTip)
            close()
        }
    }

    private fun drawCenterCrop(canvas: Canvas, src: Bitmap, dst: RectF) {
        val scaleX = dst.width() / src.width
        val scaleY = dst.height() / src.height
        // The larger scale makes the photo cover dst, and the oval clip trims the overflow. For
        // example, 400 x 300 into 76 x 76 scales by 0.253 to 101 x 76, shifted 12.7 px left.
        val scale = maxOf(scaleX, scaleY)
        val scaledW = src.width * scale
        val scaledH = src.height * scale
        val map = Matrix().apply {
            setScale(scale, scale)
            postTranslate(dst.centerX() - scaledW / 2f, dst.centerY() - scaledH / 2f)
        }
        canvas.drawBitmap(src, map, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    /** Sample 4x4 grid and blend with white 50%. */
    private fun averageColorBlendedWhite(bmp: Bitmap): Int {
        // A filtered downscale makes each of the 16 pixels average a region of the photo.
        val small = Bitmap.createScaledBitmap(bmp, 4, 4, true)
        var rSum = 0L; var gSum = 0L; var bSum = 0L
        val w = small.width; val h = small.height
        val size = w * h
        for (y in 0 until h) for (x in 0 until w) {
            val px = small.getPixel(x, y)
            rSum += Color.red(px); gSum += Color.green(px); bSum += Color.blue(px)
        }
        // createScaledBitmap can return the source itself, and the caller's bitmap must not be
        // recycled.
        if (small !== bmp) small.recycle()
        val rAvg = (rSum / size).toInt()
        val gAvg = (gSum / size).toInt()
        val bAvg = (bSum / size).toInt()
        
        // Blend with white 50%
        val blendR = (rAvg + 255) / 2
        val blendG = (gAvg + 255) / 2
        val blendB = (bAvg + 255) / 2
        return Color.argb(255, blendR.coerceIn(0, 255), blendG.coerceIn(0, 255), blendB.coerceIn(0, 255))
    }
}
