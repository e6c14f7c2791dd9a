/*
 * Describes a track published by another participant, together with its owner's id and an optional
 * video track and EGL context.
 */
package com.seldaro.communication.call.client

import org.webrtc.EglBase
import org.webrtc.VideoTrack

public class RemoteTrack internal constructor(
    public val id: String,
    public val kind: TrackKind,
    public val participantId: String,
    internal val videoTrack: VideoTrack? = null,
    internal val eglBaseContext: EglBase.Context? = null,
) {
    /**
     * This is always true and does not follow the track's state.
     */
    public val isActive: Boolean
        get() = true
}
