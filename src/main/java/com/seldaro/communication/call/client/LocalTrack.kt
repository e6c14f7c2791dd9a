/*
 * Wraps a local WebRTC track together with the source, capturer and surface helper behind it, so
 * that muting and teardown go through one object. Muting flips the track's enabled flag, and
 * stopAndDispose passes every held object to disposeWebRtcMedia.
 */
package com.seldaro.communication.call.client

import org.webrtc.AudioSource
import org.webrtc.EglBase
import org.webrtc.MediaStreamTrack
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

public class LocalTrack internal constructor(
    public val id: String,
    public val kind: TrackKind,
    private val mediaTrack: MediaStreamTrack? = null,
    private val audioSource: AudioSource? = null,
    private val videoSource: VideoSource? = null,
    private val videoCapturer: VideoCapturer? = null,
    private val surfaceTextureHelper: SurfaceTextureHelper? = null,
    internal val eglBaseContext: EglBase.Context? = null,
) {
    public var isMuted: Boolean = false
        set(value) {
            field = value
            // Setting true disables the track. The flag is stored even when there is no track, and
            // a failing setEnabled is ignored.
            mediaTrack?.let { track ->
                runCatching { track.setEnabled(!value) }
            }
        }

    /**
     * This is null unless the held track is a VideoTrack.
     */
    internal fun videoTrack(): VideoTrack? = mediaTrack as? VideoTrack

    internal fun stopAndDispose() {
        disposeWebRtcMedia(videoCapturer, surfaceTextureHelper, mediaTrack, videoSource, audioSource)
    }
}
