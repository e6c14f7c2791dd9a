/*
 * Renders a feed screen whose posts, channel list and selected channel index all come from a
 * FeedViewModel as observed state, so any new emission recomposes the screen. The post list shown
 * is derived on each composition by filtering on the selected channel, and a one-time effect asks
 * the view model to load data. Tapping a channel chip routes the index back to the view model,
 * which then drives the filter. The floating button navigates to the post-creation route, passing
 * on this screen's NavArgs.
 */
package com.seldaro.communication.feed.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.feed.ui.component.ChannelFilterChips
import com.seldaro.communication.feed.ui.component.FeedPostCard
import com.seldaro.communication.feed.viewModel.FeedViewModel
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class FeedScreen(val param: NavArgs = NavArgs()) {
    @Composable
    fun Content() {
        val vm: FeedViewModel = rememberViewModel { FeedViewModel() }
        val posts by vm.allPosts.collectAsState()
        val channels by vm.channels.collectAsState()
        val selectedIndex by vm.selectedChannelIndex.collectAsState()
        // Read directly rather than collected as state, so a change to the user id alone does not
        // trigger recomposition.
        val userId = AuthHandler.shared().userId

        // Index 0 shows posts from every channel
        val filtered = if (selectedIndex == 0) posts
        else {
            // getOrNull stops a selected index past the end of channels from throwing; the filter
            // then compares against the orEmpty result instead.
            val channel = channels.getOrNull(selectedIndex).orEmpty()
            posts.filter { it.channel == channel }
        }

        // The constant key runs retrieve once when Content enters composition, not on every
        // recomposition; it runs again only if the screen leaves and re-enters composition.
        LaunchedEffect(true) {
            vm.retrieve()
        }
        Scaffold(
            floatingActionButton = {
                FloatingActionButton(
                    onClick = {
                        AppNavigator.shared().navigate("friendly/feed/create", param)
                    },
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
                    shape = CircleShape,
                    containerColor = MaterialTheme.colorScheme.primary,
                ) { Icon(Icons.Default.Add, contentDescription = "New Post") }
            },
        ) { innerPadding ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
            ) {
                SeldaroTopBar("Feed")

                // The chosen index goes to vm.selectChannel; the list re-filters only once
                // selectedChannelIndex emits the new value.
                ChannelFilterChips(
                    channels = channels,
                    selectedIndex = selectedIndex,
                    onSelect = { vm.selectChannel(it) },
                )

                // weight(1f) gives the list whatever height the top bar and chips leave in the
                // Column.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Keying by post id keeps each row's state attached to its post when the
                    // filter changes; Compose rejects duplicate keys, so ids must be unique within
                    // filtered.
                    items(filtered.size, key = { filtered[it].id }) { index ->
                        val post = filtered[index]
                        FeedPostCard(
                            post = post,
                            currentUserId = userId,
                            onLike = { vm.likePost(it) },
                            onComment = {},
                            onShare = {},
                        )
                        // Acts as a divider below every card, including the last one.
                        Spacer(
                            Modifier
                                .fillMaxWidth()
                                .height(SeldaroDesignSystem.spacing.sm)
                                .background(MaterialTheme.colorScheme.surfaceContainerLow),
                        )
                    }
                    // Appended only when nothing matches, for example when the selected channel
                    // has no posts.
                    if (filtered.isEmpty()) {
                        item { EmptyFeedState() }
                    }
                }
            }
        }
    }
}
