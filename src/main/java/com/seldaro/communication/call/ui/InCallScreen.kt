/*
 * Renders an ongoing call. InCallScreen.Content gets an InCallViewModel, joins roomId when
 * composed, and on hang-up leaves the room and then navigates back. InCallContent collects the
 * view model's connection state, tracks, mute and video flags, and stacks a participant grid, a
 * status chip, an optional mirrored self-view and a controls bar in one Box. The view model's
 * leave is reached from two paths: the hang-up callback and the disposal of InCallContent. The
 * chip's text comes from statusLabel, which maps each connection state and the remote track count
 * to a fixed string.
 */
package com.seldaro.communication.call.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.seldaro.communication.call.client.CallConnectionState
import com.seldaro.communication.call.client.LocalTrack
import com.seldaro.communication.call.client.TrackKind
import com.seldaro.communication.call.ui.component.CallControlsBar
import com.seldaro.communication.call.ui.component.ParticipantGrid
import com.seldaro.communication.call.ui.component.LocalVideoRenderer
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Screen for an ongoing call: joins the room on entry and leaves it
 * before navigating back.
 */
class InCallScreen(private val roomId: String) {
    @Composable
    fun Content() {
        val viewModel: InCallViewModel = rememberViewModel(roomId) { InCallViewModel() }
        // Keyed on roomId, so join runs once per room and runs again only if the id changes.
        LaunchedEffect(roomId) { viewModel.join(roomId) }
        // Hang-up calls leave before navigating back; the navigation then removes this content,
        // and its DisposableEffect calls leave again.
        InCallContent(
            viewModel = viewModel,
            onHangUp = { viewModel.leave(); AppNavigator.shared().navigateBackSafe() }
        )
    }
}

/** Width / height of the self-view preview. */
private const val SELF_PREVIEW_ASPECT = 3f / 4f

/**
 * Call surface. Content fills its measured bounds within whatever container the host places it in.
 * The remote grid fills the screen; the local self-view floats top-end.
 *
 * On leaving composition the view model's [InCallViewModel.leave] is called.
 */
@Composable
fun InCallContent(
    viewModel: InCallViewModel,
    onHangUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = SeldaroDesignSystem.spacing
    // Each flow is collected as Compose state, so every emission recomposes the parts that read
    // it.
    val connectionState by viewModel.connectionState.collectAsState()
    val remoteTracks by viewModel.remoteTracks.collectAsState()
    val localTracks by viewModel.localTracks.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val isVideoEnabled by viewModel.isVideoEnabled.collectAsState()

    // Toggled from the controls bar.
    var showControls by remember { mutableStateOf(true) }

    // Keyed on Unit, so the effect is set up once per entry into composition. onDispose also
    // covers exits that skip onHangUp, such as another screen navigating away.
    DisposableEffect(Unit) {
        onDispose { viewModel.leave() }
    }

    // Children draw in declaration order, so later ones sit on top: grid, chip, self-view, then
    // controls.
    Box(
        modifier
            .fillMaxSize()
            .background(SeldaroDesignSystem.colorScheme.surface),
    ) {
        // Full-screen remote grid.
        ParticipantGrid(
            remoteTracks = remoteTracks,
            modifier = Modifier
                .fillMaxSize()
                .padding(spacing.sm),
        )

        // participantCount is the size of the remote track list, so the chip counts tracks.
        CallStatusChip(
            state = connectionState,
            participantCount = remoteTracks.size,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(spacing.lg),
        )

        // Local self-view, floated above the remote grid, top-end.
        val selfView: LocalTrack? = localTracks.firstOrNull { it.kind == TrackKind.VIDEO }
        // The self-view appears only when video is enabled and a local VIDEO track exists. The
        // first such track is used, and nothing is drawn otherwise.
        if (isVideoEnabled && selfView != null) {
            // Width comes from the spacing scale, and aspectRatio sets height = width / (3/4). A
            // 96dp width, for example, gives a 128dp height.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(spacing.lg)
                    .width(SeldaroDesignSystem.spacing.logoMedium)
                    .aspectRatio(SELF_PREVIEW_ASPECT)
                    .clip(SeldaroDesignSystem.shapes.large),
            ) {
                // Mirrored so the preview behaves like a mirror.
                LocalVideoRenderer(track = selfView, mirror = true, modifier = Modifier.fillMaxSize())
            }
        }

        // Mute and video toggles go to the view model. showControls is only local state, and it
        // resets to true when this content re-enters composition.
        CallControlsBar(
            isMuted = isMuted,
            isVideoEnabled = isVideoEnabled,
            showControls = showControls,
            onToggleMute = viewModel::toggleMute,
            onToggleVideo = viewModel::toggleVideo,
            onToggleControls = { showControls = !showControls },
            onHangUp = onHangUp,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/** Pinned status chip showing the connection state and live participant count. */
@Composable
private fun CallStatusChip(
    state: CallConnectionState,
    participantCount: Int,
    modifier: Modifier = Modifier,
) {
    val spacing = SeldaroDesignSystem.spacing
    Surface(
        modifier = modifier,
        shape = SeldaroDesignSystem.shapes.pill,
        color = SeldaroDesignSystem.colorScheme.surfaceContainerHighest,
        tonalElevation = SeldaroDesignSystem.elevation.e2,
    ) {
        Text(
            text = statusLabel(state, participantCount),
            style = SeldaroDesignSystem.typography.labelMedium,
            color = SeldaroDesignSystem.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = spacing.md, vertical = spacing.xs),
        )
    }
}

/**
 * The when has no else branch, so any new connection state needs a label here before the code
 * compiles.
 */
private fun statusLabel(state: CallConnectionState, participantCount: Int): String =
    when (state) {
        CallConnectionState.NEW,
        CallConnectionState.CONNECTING -> "Connecting…"
        CallConnectionState.RECONNECTING -> "Reconnecting…"
        // A count of 0 gives "Connected", and a count of 3 gives "In call · 3".
        CallConnectionState.CONNECTED ->
            if (participantCount == 0) "Connected" else "In call · $participantCount"
        CallConnectionState.DISCONNECTED -> "Disconnected"
        CallConnectionState.FAILED -> "Connection failed"
        CallConnectionState.CLOSED -> "Call ended"
    }
