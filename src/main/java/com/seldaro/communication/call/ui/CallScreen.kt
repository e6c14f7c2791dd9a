/*
 * Shows the list of calls for one conversation. Content gets a CallViewModel, collects its
 * allCalls flow as Compose state, and asks the view model to retrieve calls for conversationId.
 * Each call is drawn by CallCard, and the top bar's back action goes through AppNavigator.
 */
package com.seldaro.communication.call.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.seldaro.communication.call.ui.component.CallCard
import com.seldaro.communication.call.viewModel.CallViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator

class CallScreen(private val conversationId: String = "") {
    @Composable
    fun Content() {
        val viewModel: CallViewModel = rememberViewModel { CallViewModel() }
        val calls by viewModel.allCalls.collectAsState()
        // Keyed on conversationId, so retrieve runs on first composition and again only when the
        // id changes, not on every recomposition.
        LaunchedEffect(conversationId) { viewModel.retrieve(conversationId) }

        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar("Calls", onBack = { AppNavigator.shared().navigateBackSafe() })
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Items are keyed by id so each row keeps its state when the list reorders;
                // LazyColumn throws if two calls share an id.
                items(calls, key = { it.id }) { CallCard(it) }
            }
        }
    }
}
