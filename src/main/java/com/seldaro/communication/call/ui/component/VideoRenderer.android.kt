/*
 * Shows a call's video or screen track in Compose, or a placeholder when the track is missing, is
 * not video or screen, or has no EGL context. Both public renderers reduce their input to a
 * VideoTrack and EGL context and pass them to one shared surface, which owns a
 * SurfaceViewRenderer, attaches it as a sink and releases it when it leaves composition.
 */
package com.seldaro.communication.call.ui.component

import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import com.seldaro.communication.call.client.LocalTrack
import com.seldaro.communication.call.client.RemoteTrack
import com.seldaro.communication.call.client.TrackKind

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun VideoRenderer(
    track: RemoteTrack?,
    mirror: Boolean,
    modifier: Modifier,
) {
    // Audio and other kinds become null here, so only video and screen tracks reach the surface.
    val video = track?.takeIf { it.kind == TrackKind.VIDEO || it.kind == TrackKind.SCREEN }?.videoTrack
    val eglContext = track?.eglBaseContext
    if (video == null || eglContext == null) {
        CallVideoSurfacePlaceholder(track?.participantId.orEmpty(), modifier)
        return
    }
    WebRtcVideoSurface(video, eglContext, mirror, modifier)
}

@Composable
fun LocalVideoRenderer(
    track: LocalTrack?,
    mirror: Boolean,
    modifier: Modifier,
) {
    val video = track?.takeIf { it.kind == TrackKind.VIDEO || it.kind == TrackKind.SCREEN }?.videoTrack()
    val eglContext = track?.eglBaseContext
    if (video == null || eglContext == null) {
        // The local placeholder gets a fixed label instead of a participant id.
        CallVideoSurfacePlaceholder("You", modifier)
        return
    }
    WebRtcVideoSurface(video, eglContext, mirror, modifier)
}

@Composable
private fun WebRtcVideoSurface(
    track: VideoTrack,
    eglContext: EglBase.Context,
    mirror: Boolean,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // A new EGL context builds a fresh renderer, and the effect keyed on the renderer then
    // releases the old one.
    val renderer = remember(eglContext) {
        SurfaceViewRenderer(context).apply {
            init(eglContext, null)
            setEnableHardwareScaler(true)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
    }

    // Sink failures are swallowed so a disposed track or renderer doesn't crash composition.
    DisposableEffect(renderer, track) {
        // Because the track is also a key, swapping tracks removes the sink from the old track
        // before adding it to the new one.
        runCatching { track.addSink(renderer) }
        onDispose { runCatching { track.removeSink(renderer) } }
    }

    DisposableEffect(renderer) {
        onDispose { runCatching { renderer.release() } }
    }

    // AndroidView runs its factory only once, so keying on the renderer gives a new renderer its
    // own view, while mirroring is reapplied on each update.
    key(renderer) {
        AndroidView(
            factory = { renderer },
            modifier = modifier,
            update = { view -> view.setMirror(mirror) },
        )
    }
}
