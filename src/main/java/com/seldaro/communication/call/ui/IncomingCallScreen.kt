/*
 * Shows an incoming call as a ringing screen and, once the user accepts, replaces it with the
 * in-call content on the same screen. IncomingCallScreen holds the room, the caller and the video
 * flag. Its Content composable owns a view model and two pieces of local state, a joined flag and
 * the name to show, and uses the flag to choose between RingingContent and InCallContent.
 * Accepting calls join on the model before setting the flag, and hanging up calls leave before
 * navigating back, while declining only navigates back. RingingContent places the caller avatar,
 * name and call type above a Decline/Accept row built from DeclineButton and PremiumCTA.
 */
package com.seldaro.communication.call.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.component.premium.seldaroPress
import com.seldaro.ui.component.signature.GradientHero
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * callerName and callerId default to empty strings: a blank callerId skips the name lookup, and a
 * blank name becomes "Unknown caller" on the ringing screen.
 */
class IncomingCallScreen(
    private val roomId: String,
    private val callerName: String = "",
    private val callerId: String = "",
    private val isVideo: Boolean = false,
) {

    @Composable
    fun Content() {
        // rememberViewModel is given roomId and a factory that builds an InCallViewModel, and the
        // same model instance is passed to both the ringing and in-call branches below.
        val model = rememberViewModel(roomId) { InCallViewModel() }
        // Starts false so the ringing UI shows first; only the Accept handler sets it to true, and
        // nothing in this screen sets it back.
        val joined = remember { mutableStateOf(false) }
        // Starts with the constructor's callerName, and the lookup below overwrites it when a
        // participant is found.
        val resolvedName = remember { mutableStateOf(callerName) }

        // Replace the initial caller name with the participant's display name when it can be resolved.
        LaunchedEffect(callerId) {
            if (callerId.isBlank()) return@LaunchedEffect
            // If no participantProvider is configured, the lookup stops here and the initial name
            // stays.
            val resolver = SeldaroCommunication.shared().config.participantProvider ?: return@LaunchedEffect
            // A null result leaves the current name unchanged, so a failed lookup still shows
            // callerName or the fallback.
            resolver.resolve(callerId)?.let { resolvedName.value = it.displayName }
        }

        if (joined.value) {
            // Order on hang-up: leave the room on the model first, then pop this screen.
            InCallContent(
                viewModel = model,
                onHangUp = {
                    model.leave()
                    AppNavigator.shared().navigateBackSafe()
                },
            )
        } else {
            // Blank names are replaced here, so this screen always passes RingingContent a
            // non-blank name; for example "" becomes "Unknown caller". onAccept calls join before
            // setting joined, so InCallContent first composes after the join request has been
            // made.
            RingingContent(
                callerName = resolvedName.value.ifBlank { "Unknown caller" },
                isVideo = isVideo,
                onAccept = {
                    model.join(roomId)
                    joined.value = true
                },
                onDecline = {
                    AppNavigator.shared().navigateBackSafe()
                },
            )
        }
    }
}

/**
 * Ringing surface for an incoming call: the caller's initial (or a person icon), name and call
 * type over a gradient hero, followed by a Decline / Accept decision row.
 */
@Composable
fun RingingContent(
    callerName: String,
    isVideo: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    val spacing = SeldaroDesignSystem.spacing

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SeldaroDesignSystem.colorScheme.surface),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GradientHero {
            Column(
                modifier = Modifier.fillMaxSize().padding(spacing.xl),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(spacing.celebration)
                        .clip(SeldaroDesignSystem.shapes.circle)
                        .background(SeldaroDesignSystem.colorScheme.secondaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // Trims before taking the first character so leading spaces don't yield a
                    // blank initial: "  maria" gives "M", while "" or "   " gives an empty string
                    // and the person icon below.
                    val initial = callerName.trim().firstOrNull()?.uppercaseChar()?.toString().orEmpty()
                    if (initial.isNotEmpty()) {
                        Text(
                            text = initial,
                            style = SeldaroDesignSystem.typography.headlineMedium,
                            color = SeldaroDesignSystem.colorScheme.onSecondaryContainer,
                        )
                    } else {
                        // Reached only for a blank or whitespace name, which Content above never
                        // passes.
                        Icon(
                            imageVector = Icons.Filled.Person,
                            contentDescription = null,
                            modifier = Modifier.size(SeldaroDesignSystem.icons.hero),
                            tint = SeldaroDesignSystem.colorScheme.onSecondaryContainer,
                        )
                    }
                }

                Spacer(Modifier.height(spacing.lg))

                // One line with an ellipsis keeps a long name from wrapping and pushing the
                // call-type line down.
                Text(
                    text = callerName,
                    style = SeldaroDesignSystem.typography.headlineSmall,
                    color = SeldaroDesignSystem.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(spacing.xs))
                Text(
                    text = if (isVideo) "Incoming video call…" else "Incoming voice call…",
                    style = SeldaroDesignSystem.typography.bodyMedium,
                    color = SeldaroDesignSystem.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Decision row: Decline (destructive) and Accept.
        Spacer(Modifier.weight(1f))
        // The weighted Spacer above takes all leftover height in the outer Column, which pushes
        // this row toward the bottom, and spacing.huge stays below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.xl),
            horizontalArrangement = Arrangement.spacedBy(spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeclineButton(onClick = onDecline)
            // weight(1f) gives Accept all the width left after the fixed-size Decline button and
            // the lg gap.
            PremiumCTA(
                text = "Accept",
                onClick = onAccept,
                modifier = Modifier.weight(1f),
                leadingIcon = Icons.Filled.Call,
            )
        }
        Spacer(Modifier.height(spacing.huge))
    }
}

/**
 * Circular destructive decline control, sized by the design system's touchPlus spacing.
 */
@Composable
private fun DeclineButton(onClick: () -> Unit) {
    // The Surface takes its size from touchPlus and its clicks from seldaroPress, and its circle
    // shape makes the decline control round.
    Surface(
        modifier = Modifier
            .size(SeldaroDesignSystem.spacing.touchPlus)
            .seldaroPress(onClick = onClick),
        shape = SeldaroDesignSystem.shapes.circle,
        color = SeldaroDesignSystem.colorScheme.error,
        tonalElevation = SeldaroDesignSystem.elevation.e2,
    ) {
        Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
            // This description is the control's only accessible label, because the Surface holds
            // no text.
            Icon(
                imageVector = Icons.Filled.CallEnd,
                contentDescription = "Decline",
                modifier = Modifier.size(SeldaroDesignSystem.icons.lg),
                tint = SeldaroDesignSystem.colorScheme.onError,
            )
        }
    }
}
