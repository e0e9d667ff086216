package pro.norritix.shared

import dev.onvoid.webrtc.internal.NativeLoader
import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.desktop.DesktopCapturer
import dev.onvoid.webrtc.media.video.desktop.DesktopSource
import dev.onvoid.webrtc.media.video.desktop.ScreenCapturer
import dev.onvoid.webrtc.media.video.desktop.WindowCapturer

import java.awt.Frame
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Enumeration + thumbnail capture of the screens and windows on this desktop,
 * using throwaway capturers for the listing and for one-frame previews.
 *
 * All capturer calls, including each dispose, are serialized under one lock.
 */
object DesktopSources {

    // Create; operate; dispose — strictly one at a time.
    private val lock = Any()

    data class Source(val id: Long, val title: String, val isWindow: Boolean)

    /** Every screen the screen capturer lists. */
    fun screens(): List<Source> = list(window = false)

    /**
     * Shareable windows: those with a non-blank title, minus this
     * application's own displayable frames.
     */
    fun windows(): List<Source> {
        // Our own windows are excluded from the list.
        val own = try {
            Frame.getFrames().filter { it.isDisplayable }.map { it.title }.toSet()
        } catch (_: Throwable) { emptySet() }

        // Matching is by title, so a foreign window whose title equals one of ours is hidden too.
        return list(window = true).filter { it.title.isNotBlank() && it.title !in own }
    }

    /** Listing failures degrade to "no sources". */
    private fun list(window: Boolean): List<Source> = synchronized(lock) {
        val capturer = if (window) WindowCapturer() else ScreenCapturer()
        try {
            // A missing title becomes "", which windows() then drops as blank.
            capturer.desktopSources.map { Source(it.id, it.title ?: "", window) }
        } catch (t: Throwable) {
            Log.w(TAG, "listing ${if (window) "windows" else "screens"} failed: ${t.message}")
            emptyList()
        } finally {
            runCatching { capturer.dispose() }
        }
    }

    /**
     * Single throwaway capture for the picker previews. Waits at most 1s for
     * the frame; null means "no preview".
     */
    fun thumbnail(source: Source, maxWidth: Int = 320): BufferedImage? = synchronized(lock) {
        val capturer = if (source.isWindow) WindowCapturer() else ScreenCapturer()
        try {
            var image: BufferedImage? = null
            val done = CountDownLatch(1)
            capturer.selectSource(DesktopSource(source.title, source.id))
            capturer.start { result, frame ->
                if (result == DesktopCapturer.Result.SUCCESS && frame != null) {
                    // A failed conversion leaves no image but still releases the latch below.
                    image = try { scaled(frame, maxWidth) } catch (_: Throwable) { null }
                }
                // Counted down on every callback, failed or not, so a failure ends the wait early
                // instead of running out the timeout.
                done.countDown()
            }
            capturer.captureFrame()
            // The timeout result is not checked: whatever image holds at this point is returned,
            // null if no frame arrived.
            done.await(1, TimeUnit.SECONDS)
            image
        } catch (t: Throwable) {
            Log.w(TAG, "thumbnail of '${source.title}' failed: ${t.message}")
            null
        } finally {
            // A dispose failure is swallowed so it never replaces the returned thumbnail.
            runCatching { capturer.dispose() }
        }
    }

    /**
     * I420 frame -> ARGB, downscaled to [maxWidth], never upscaling: a small
     * window keeps its own pixels.
     */
    private fun scaled(frame: VideoFrame, maxWidth: Int): BufferedImage {
        val buf = frame.buffer
        val w = buf.width
        val h = buf.height
        // Four bytes per pixel; a 1920x1080 frame needs 8,294,400 bytes.
        val argb = ByteArray(w * h * 4)
        VideoBufferConverter.convertFromI420(buf, argb, FourCC.ARGB)
        val full = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val buffer = ByteBuffer.wrap(argb).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        val dataBuffer = full.raster.dataBuffer as DataBufferInt
        // Reading the bytes as little-endian ints fills the image's int pixels directly, with no
        // per-pixel copy loop.
        buffer.get(dataBuffer.data)

        if (w <= maxWidth) return full           // no upscaling: keep the actual pixels
        val tw = maxWidth
        // Height keeps the aspect ratio with integer division: 1920x1080 at 320 gives 320x180. The
        // floor of 1 stops a very wide strip, such as 4000x5 (5*320/4000 = 0), from giving a zero
        // height.
        val th = maxOf(1, h * maxWidth / w)
        val out = BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(full, 0, 0, tw, th, null)
        g.dispose()
        return out
    }

    private const val TAG = "DesktopSources"

    // Loads the native library up front; a failure is only logged.
    init {
        try {
            NativeLoader.loadLibrary("webrtc-java")
        } catch (t: Throwable) {
            Log.w(TAG, "webrtc-java natives: ${t.message}")
        }
    }
}
