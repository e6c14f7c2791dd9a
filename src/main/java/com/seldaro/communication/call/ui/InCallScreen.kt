package com.seldaro.communication.call.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.seldaro.communication.call.viewModel.InCallViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator

/**
 * Screen for an ongoing call: joins the room on entry and leaves it
 * before navigating back.
 */
class InCallScreen(private val roomId: String) {
    @Composable
    fun Content() {
        val viewModel: InCallViewModel = rememberViewModel(roomId) { InCallViewModel() }
        // The join coroutine belongs to this composition: it reruns only when roomId changes and
        // is cancelled when the screen leaves composition.
        LaunchedEffect(roomId) { viewModel.join(roomId) }
        InCallContent(
            viewModel = viewModel,
            onLeave = { viewModel.leave(); AppNavigator.shared().navigateBackSafe() }
        )
    }
}
