/*
 * Shows a user's conversations as a scrollable grid under a header, and lets them search, open a
 * conversation or start a new one. It gets a ConversationViewModel, collects its conversation list
 * and search query as Compose state, and asks it once to load the user's conversations. Any new
 * emission from those flows recomposes the count banner, the grid and the empty-state button
 * together. Every navigation call passes the screen's NavArgs along, and opening a conversation
 * replaces only its id.
 */
package com.seldaro.communication.conversation.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.communication.conversation.ui.component.ConversationCard
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroSearchBar
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

private val addConversationIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Add, contentDescription = "Add conversation")
}

/**
 * param is forwarded to every route this screen opens, and onSelect defaults to doing nothing.
 */
class ConversationListScreen(val param: NavArgs, val onSelect: (Conversation) -> Unit = {}) {

    @Composable
    fun Content() {
        val model = rememberViewModel { ConversationViewModel() }
        val conversations = model.allConversations.collectAsState()
        val searchText = model.searchQuery.collectAsState()

        // The key never changes, so loading starts once when the screen enters composition and is
        // not repeated on recomposition.
        LaunchedEffect(true) { model.retrieveForUser() }

        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(
                title = "Chat",
                actions = {
                    IconButton({
                        // Opens the participants route with param unchanged, the same target as
                        // the empty-state button below.
                        AppNavigator.shared().navigate(
                            "chat/conversations/participants/", param
                        )
                    }) {
                        Icon(
                            Icons.Default.PersonAdd, "", tint = MaterialTheme.colorScheme.primary
                        )
                    }
                })

            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.sm)
                    .background(MaterialTheme.colorScheme.primaryContainer, SeldaroDesignSystem.shapes.medium),
                contentAlignment = Alignment.Center,
            ) {
                // The count comes straight from the current list size, so three items read "3
                // Conversations". With softWrap off, the text stays on one line and is cut with an
                // ellipsis when too wide.
                Text(
                    "${conversations.value.size} Conversations",
                    modifier = Modifier
                        .wrapContentHeight()
                        .fillMaxWidth()
                        .padding(SeldaroDesignSystem.spacing.md),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            // The field shows the model's query rather than local state, so typed text appears
            // only once changeSearchQuery updates searchQuery.
            SeldaroSearchBar(searchText.value, { model.changeSearchQuery(it) }, placeHolder = "Search Conversation")

            // Adaptive(400.dp) fits as many columns of at least 400dp as the width allows, so a
            // 900dp width gives two 450dp columns. weight(1f) gives the grid the height left below
            // the header.
            LazyVerticalGrid(columns = GridCells.Adaptive(400.dp), modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Keying by id keeps each card's state tied to its conversation when the list
                // changes, and Compose requires ids in the list to be unique.
                items(conversations.value, key = { it.id }) {
                    ConversationCard(it) {
                        // The callback runs before navigation, and the details route gets a copy
                        // of param with id set to the chosen conversation.
                        onSelect(it)
                        AppNavigator.shared().navigate(
                            "chat/conversations/details/", param.copy(id = it.id)
                        )
                    }
                }

                // This trailing item always spans a full row, but it draws the button only when
                // the list is empty.
                item(span = { GridItemSpan(maxCurrentLineSpan) }) {
                    if (conversations.value.isEmpty()) SeldaroButton("Start New Conversation",
                        { AppNavigator.shared().navigate("chat/conversations/participants/", param) })
                }
            }
        }
    }
}
