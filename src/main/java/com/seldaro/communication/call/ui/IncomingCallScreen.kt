package com.seldaro.communication.call.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator

/**
 * Shows the ringing UI first and switches to the in-call UI in place once the call is accepted.
 */
class IncomingCallScreen(
    private val roomId: String,
    private val callerName: String = "",
    private val callerId: String = "",
    private val isVideo: Boolean = false,
) {

    @Composable
    fun Content() {
        val model = rememberViewModel(roomId) { InCallViewModel() }
        val joined = remember { mutableStateOf(false) }
        // Seeded with the passed name so the ringing UI has text before the lookup finishes; a
        // null lookup result keeps it.
        val resolvedName = remember { mutableStateOf(callerName) }

        // Replace the initial caller name with the participant's display name when it can be resolved.
        LaunchedEffect(callerId) {
            // Without an id there is nothing to look up, so the passed name stays.
            if (callerId.isBlank()) return@LaunchedEffect
            val resolver = SeldaroCommunication.shared().config.participantProvider ?: return@LaunchedEffect
            resolver.resolve(callerId)?.let { resolvedName.value = it.displayName }
        }

        if (joined.value) {
            InCallContent(
                viewModel = model,
                onLeft = {
                    model.leave()
                    AppNavigator.shared().navigateBackSafe()
                },
            )
        } else {
            // Blank covers both an empty passed name and a resolved empty display name.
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
