/*
 * Releases the WebRTC media objects behind a track in one place. Capture is stopped first, and
 * each object is then disposed in turn.
 */
package com.seldaro.communication.call.client

import org.webrtc.AudioSource
import org.webrtc.MediaStreamTrack
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

internal fun disposeWebRtcMedia(
    capturer: VideoCapturer?,
    surfaceHelper: SurfaceTextureHelper?,
    track: MediaStreamTrack?,
    videoSource: VideoSource?,
    audioSource: AudioSource?,
) {
    // Each step is wrapped in runCatching, so a throwing or already released object does not skip
    // the later disposals.
    runCatching { capturer?.stopCapture() }
    runCatching { capturer?.dispose() }
    runCatching { surfaceHelper?.dispose() }
    runCatching { track?.dispose() }
    runCatching { videoSource?.dispose() }
    runCatching { audioSource?.dispose() }
}
