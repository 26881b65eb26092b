/*
 * Displays one photo fullscreen, with an optional video on top, and animates it between a
 * rectangle the caller supplies and a letterboxed, zoomable rectangle. A single progress value
 * from 0 to 1 drives the black backdrop's alpha, the corner radius and the interpolation between
 * the start and end rectangles. Back, a tap or closeRequested all set dismissing, which runs
 * progress back to 0 before onDismiss is called. fittedPhotoBounds gives the resting rectangle,
 * and centeredPhotoCrop picks the bitmap region matching the animated rectangle's shape, so the
 * photo is cropped rather than stretched mid-transition.
 */
package com.draritro.birdy.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.service.benchmark.PerformanceTrace
import com.draritro.birdy.service.benchmark.entryDrawTrace

@Composable
fun FullscreenPhotoScreen(
    identifier: String,
    videoName: String? = null,
    session: VideoPlaybackSession? = null,
    index: Int = 0,
    count: Int = 1,
    sourceBounds: Rect? = null,
    closeRequested: Boolean = false,
    onSourceHiddenChange: (Boolean) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // A playback session is created here only when the caller passes none and a videoName exists;
    // otherwise the path is null.
    val ownedSession = rememberVideoPlayback(if (session == null) videoName?.let { BirdyApp.instance.photoImportService.videoFile(it).absolutePath } else null)
    val sharedSession = session ?: ownedSession
    val imageCache = BirdyApp.instance.imageCache
    // Keying on identifier resets the preview, dismissing and progress when another photo is
    // shown.
    var preview by remember(identifier) { mutableStateOf(imageCache.getPreview(identifier, 1200)) }
    var dismissing by remember(identifier) { mutableStateOf(false) }
    // With no sourceBounds, progress starts at 1, so the opening animateTo(1f) has nothing to
    // animate.
    val progress = remember(identifier) { Animatable(if (sourceBounds == null) 1f else 0f) }
    // The trace mark fires only on the first request; setting dismissing again does nothing,
    // because the effect below restarts only when the key changes.
    val requestDismiss = remember(identifier) { { if (!dismissing) PerformanceTrace.mark("fullscreen.close.request"); dismissing = true } }
    BackHandler(onBack = requestDismiss)
    LaunchedEffect(closeRequested) { if (closeRequested) requestDismiss() }
    // Opening grows the photo out of the source bounds; closing shrinks it back before dismissing.
    LaunchedEffect(dismissing) {
        if (!dismissing) {
            // Waits one frame before telling the caller to hide its source view.
            withFrameNanos { }
            onSourceHiddenChange(true)
            progress.animateTo(1f, animationSpec = tween(280))
            PerformanceTrace.mark("fullscreen.open.complete")
        } else {
            // Changing dismissing cancels a still-running opening animation, so closing starts
            // from the current progress.
            progress.animateTo(0f, animationSpec = tween(260))
            onSourceHiddenChange(false)
            // The source is shown again and a frame passes before onDismiss removes this screen.
            withFrameNanos { }
            PerformanceTrace.mark("fullscreen.close.complete")
            onDismiss()
        }
    }
    // Playback is treated as dragging while the photo is still animating or is closing.
    VideoPlaybackEffect(sharedSession, isDragging = progress.value < 1f || dismissing)
    val view = LocalView.current
    // The screen paints its own backdrop, so the hosting dialog must not dim or animate.
    DisposableEffect(view) {
        // The window is found only when the view's parent is a DialogWindowProvider; otherwise
        // nothing is changed.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        dialogWindow?.setDimAmount(0f)
        dialogWindow?.setWindowAnimations(0)
        onDispose { }
    }
    // scale stays within 1 to 5; offset is the pan in pixels; contentOrigin is this box's screen
    // position.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var contentOrigin by remember { mutableStateOf(Offset.Zero) }
    val zoomed = scale > 1.5f
    LaunchedEffect(identifier) { imageCache.loadBitmap(identifier, 1200)?.let { preview = it } }
    // Keyed on zoomed, so the 2400 bitmap loads when scale crosses 1.5. It then stays as the
    // preview after zooming out.
    LaunchedEffect(identifier, zoomed) { if (scale > 1.5f) imageCache.loadBitmap(identifier, 2400)?.let { preview = it } }
    Box(Modifier
        .fillMaxSize()
        .graphicsLayer()
        .then(entryDrawTrace("fullscreen.contentDraw", preview != null))
        .onGloballyPositioned { contentOrigin = it.localToScreen(Offset.Zero) }
        .drawBehind { drawRect(Color.Black.copy(alpha = progress.value)) }
        .testTag(if (dismissing) "fullscreen-closing" else "fullscreen-open")
        .pointerInput(Unit) { detectTapGestures(onTap = { requestDismiss() }) }, Alignment.Center) {
        preview?.let { bitmap ->
            val image = remember(bitmap) { bitmap.asImageBitmap() }
            // Pinching clamps scale to 1..5 and drops the pan at scale 1. A double-tap toggles
            // between 3x and reset, using the same 1.5 threshold as zoomed.
            Canvas(Modifier.fillMaxSize().testTag("fullscreen-media").pointerInput(Unit) { detectTransformGestures { _, pan, zoom, _ ->
                scale = (scale * zoom).coerceIn(1f, 5f); offset = if (scale > 1f) offset + pan else Offset.Zero
            } }.pointerInput(Unit) { detectTapGestures(onPress = { PerformanceTrace.mark("fullscreen.touchDown"); if (tryAwaitRelease()) PerformanceTrace.mark("fullscreen.touchUp") }, onTap = { requestDismiss() }, onDoubleTap = { if (scale > 1.5f) { scale = 1f; offset = Offset.Zero } else scale = 3f }) }) {
                // Example: a 1000x2000 canvas and a 4000x3000 bitmap (ratio 1.333) give width 1000
                // and height 750, so the rectangle is (0, 625, 1000, 1375).
                val content = fittedPhotoBounds(size.width, size.height, bitmap.width.toFloat() / bitmap.height)
                val centre = content.center
                // Scales the fitted rectangle about its own centre, then shifts it by the pan
                // offset.
                val zoomed = Rect(centre.x - content.width * scale / 2f + offset.x, centre.y - content.height * scale / 2f + offset.y, centre.x + content.width * scale / 2f + offset.x, centre.y + content.height * scale / 2f + offset.y)
                // sourceBounds is in screen coordinates, so subtracting contentOrigin turns it
                // into canvas-local coordinates.
                val start = sourceBounds?.translate(-contentOrigin) ?: content
                val animated = lerp(start, zoomed, progress.value)
                // Example: a 4000x3000 bitmap drawn into a square rectangle yields the crop (500,
                // 0, 3500, 3000).
                val crop = centeredPhotoCrop(bitmap.width.toFloat(), bitmap.height.toFloat(), animated.width / animated.height)
                // The radius shrinks from 16dp at progress 0 to 0 when fully open.
                val cornerRadius = 16.dp.toPx() * (1f - progress.value)
                val clipPath = Path().apply { addRoundRect(RoundRect(animated, CornerRadius(cornerRadius))) }
                // Sizes are held at one pixel minimum, so a collapsed rectangle never produces a
                // zero-sized draw.
                clipPath(clipPath) { drawImage(image, srcOffset = IntOffset(crop.left.toInt(), crop.top.toInt()), srcSize = IntSize(crop.width.toInt().coerceAtLeast(1), crop.height.toInt().coerceAtLeast(1)), dstOffset = IntOffset(kotlin.math.round(animated.left).toInt(), kotlin.math.round(animated.top).toInt()), dstSize = IntSize(kotlin.math.round(animated.width).toInt().coerceAtLeast(1), kotlin.math.round(animated.height).toInt().coerceAtLeast(1))) }
            }
        }
        // Video is laid over the photo only when fully open and not closing; an unknown aspect
        // ratio of 0 is drawn as square.
        sharedSession?.takeIf { progress.value == 1f && !dismissing }?.let { playback -> BoxWithConstraints(Modifier.fillMaxSize(), Alignment.Center) { val videoRatio = playback.aspectRatio.takeIf { it > 0f } ?: 1f; val width = minOf(maxWidth, maxHeight * videoRatio); VideoTexture(playback, Modifier.size(width, width / videoRatio).testTag("fullscreen-video")) } }
        // index is zero-based, so the first of 5 shows "1 / 5".
        if (count > 1) Text("${index + 1} / $count", Modifier.align(Alignment.BottomCenter).padding(bottom = 84.dp), Color.White.copy(alpha = .85f), fontSize = 18.sp)
    }
}

/**
 * Returns the largest rectangle of photoRatio centred in the container; a non-finite or
 * non-positive ratio is drawn as a square.
 */
internal fun fittedPhotoBounds(containerWidth: Float, containerHeight: Float, photoRatio: Float): Rect {
    val ratio = if (photoRatio.isFinite() && photoRatio > 0f) photoRatio else 1f
    val width = minOf(containerWidth, containerHeight * ratio)
    val height = width / ratio
    return Rect((containerWidth - width) / 2f, (containerHeight - height) / 2f, (containerWidth + width) / 2f, (containerHeight + height) / 2f)
}

internal fun centeredPhotoCrop(imageWidth: Float, imageHeight: Float, targetRatio: Float): Rect {
    // An invalid target keeps the image's own ratio, so the crop covers the whole image.
    val ratio = if (targetRatio.isFinite() && targetRatio > 0f) targetRatio else imageWidth / imageHeight
    val cropWidth = minOf(imageWidth, imageHeight * ratio)
    // One of the two minimums always equals the full image side, so the crop is the widest or
    // tallest centred region of that ratio.
    val cropHeight = minOf(imageHeight, imageWidth / ratio)
    return Rect((imageWidth - cropWidth) / 2f, (imageHeight - cropHeight) / 2f, (imageWidth + cropWidth) / 2f, (imageHeight + cropHeight) / 2f)
}
