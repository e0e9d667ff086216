/*
 * Picks a webcam and starts a capture source on it, so a video track can read frames from it. open
 * lists the devices and orders or filters them. It then tries each in turn through start, which
 * applies the capability chosen by capability and disposes the source when anything throws. The
 * first device that starts is returned with its source. The caller takes over the returned source,
 * and null means every candidate failed or none was listed.
 */
package pro.norritix.shared

import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDevice
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import kotlin.math.abs

/** Opens the webcams webrtc-java lists, started and ready to feed a video track. */
object Cameras {
    private const val TAG = "NorritixCameras"

    /** A started camera: the device and the capture source reading it. */
    class Opened(val device: VideoDevice, val source: VideoDeviceSource)

    /**
     * Opens [name] (only that camera), or with no name the saved [Identity.cameraName], else the
     * first camera that starts, at the capture size closest to [preferredWidth] x [preferredHeight].
     * Returns null when no camera responded.
     */
    fun open(name: String? = null, preferredWidth: Int, preferredHeight: Int): Opened? {
        /**
         * A listing failure is logged and treated as no devices, so open falls through to the null
         * return.
         */
        val devices = runCatching { MediaDevices.getVideoCaptureDevices() }
            .onFailure { Log.w(TAG, "camera listing failed: ${it.message}") }
            .getOrNull().orEmpty()
        /**
         * An explicit name tries only matching devices, with no fallback to other cameras.
         */
        val candidates = if (!name.isNullOrEmpty()) {
            devices.filter { it.name == name }
        } else {
            val saved = Identity.cameraName()
            // sortedBy is stable, so the saved camera moves to the front and the rest keep the
            // listed order.
            devices.sortedBy { if (it.name == saved) 0 else 1 }
        }
        for (device in candidates) {
            start(device, preferredWidth, preferredHeight)?.let { return Opened(device, it) }
        }
        Log.w(TAG, "no camera opened (asked '${name ?: ""}', ${devices.size} listed)")
        return null
    }

    private fun start(device: VideoDevice, width: Int, height: Int): VideoDeviceSource? {
        // The source is created outside the try so a failure after construction can still dispose
        // it.
        val source = VideoDeviceSource()
        return try {
            source.setVideoCaptureDevice(device)
            source.setVideoCaptureCapability(capability(device, width, height))
            source.start()
            source
        } catch (t: Throwable) {
            Log.w(TAG, "camera '${device.name}' did not start: ${t.message}")
            runCatching { source.dispose() }
            null
        }
    }

    /** The listed capability nearest the wanted size (at most 30 fps), else the wanted size at 30 fps. */
    private fun capability(device: VideoDevice, width: Int, height: Int): VideoCaptureCapability {
        val caps = runCatching { MediaDevices.getVideoCaptureCapabilities(device) }.getOrNull().orEmpty()
        // Ranks by the summed width and height gap, then by the higher frame rate capped at 30.
        // Wanting 1280x720, 1280x720@60 (gap 0) beats 1920x1080@30 (gap 1000). Between two 640x480
        // entries at 15 and 30 fps, the 30 fps one wins because -30 < -15.
        val best = caps.minWithOrNull(compareBy<VideoCaptureCapability>(
            { abs(it.width - width) + abs(it.height - height) },
            { -minOf(it.frameRate, 30) },
        )) ?: return VideoCaptureCapability(width, height, 30)
        // The frame rate is capped again so a 60 fps match is requested at 30.
        return VideoCaptureCapability(best.width, best.height, minOf(best.frameRate, 30))
    }
}
