/*
 * Builds the create-post form in Compose: a top bar, the author's avatar and name, a text field
 * and a Post button. The text the user types lives in local Compose state and goes to
 * FeedViewModel.createPost only when the Post button is pressed. MediaFileViewModel supplies the
 * avatar URL through a callback that writes into a second local state. Back navigation, from the
 * top bar or after posting, goes through AppNavigator.navigateBackSafe.
 */
package com.seldaro.communication.feed.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.feed.viewModel.FeedViewModel
import com.seldaro.ui.component.avatar.AvatarWithBadge
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no state of its own; everything that must survive recomposition is kept with remember
 * inside Content.
 */
class CreatePostScreen {
    @Composable
    fun Content() {
        // FeedViewModel is the only place the post text leaves this screen, through createPost in
        // the Post button handler.
        val model = rememberViewModel { FeedViewModel() }
        val mediaFileViewModel = rememberViewModel { MediaFileViewModel() }
        // Draft text is held in remember state, so it survives recomposition but resets whenever
        // Content leaves the composition.
        var postText by remember { mutableStateOf("") }
        // Read directly on every recomposition rather than held in state; a null user makes the
        // name row fall back to "User".
        val loggedInUser = AuthHandler.shared().getLoggedInUser()
        val userId = AuthHandler.shared().userId

        // Starts empty and is filled only when the loadMedia callback below runs, so the avatar
        // first renders with no URL.
        var profileImageUrl by remember { mutableStateOf("") }
        // Keyed on userId, so the load restarts (and the previous coroutine is cancelled) only
        // when the id changes, not on each recomposition.
        LaunchedEffect(userId) {
            // The callback may receive null; the elvis operator then stores an empty URL instead
            // of leaving the previous one.
            mediaFileViewModel.loadMedia(userId) { file ->
                profileImageUrl = file?.fileUrl ?: ""
            }
        }

        // The outer column keeps the top bar fixed while only the inner column scrolls.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SeldaroTopBar(
                title = "Create Post",
                onBack = {
                    AppNavigator.shared().navigateBackSafe()
                }
            )

            // verticalScroll is applied before padding, so the padding lies inside the scrolling
            // area and moves with the content.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // User Info Row
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Fixed 44 dp avatar fed from profileImageUrl, so it updates once the media
                    // callback sets that state.
                    AvatarWithBadge(
                        imageUrl = profileImageUrl,
                        size = 44.dp
                    )
                    Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
                    Text(
                        text = loggedInUser?.name ?: "User",
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))

                // Text Input Area
                OutlinedTextField(
                    value = postText,
                    onValueChange = { postText = it },
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    placeholder = {
                        Text(
                            "What do you want to talk about?",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    ),
                    shape = SeldaroDesignSystem.shapes.medium
                )

                // Medium gap separating the text field from the row of attachment icons.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        "Add to post",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // A weighted spacer takes all leftover width, pushing the three icon buttons
                    // to the right edge after the label.
                    Spacer(modifier = Modifier.weight(1f))

                    // The image, video and file buttons show tinted icons with content
                    // descriptions; their onClick lambdas are empty.
                    IconButton(
                        onClick = { }) {
                        Icon(
                            Icons.Default.PhotoLibrary,
                            contentDescription = "Image",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }

                    IconButton(
                        onClick = { }) {
                        Icon(
                            Icons.Default.Videocam,
                            contentDescription = "Video",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }

                    IconButton(
                        onClick = { }) {
                        Icon(
                            Icons.Default.AttachFile,
                            contentDescription = "Files",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }

                // A 0.5 dp box with a faint background draws a thin divider line under the
                // attachment row.
                Box(
                    modifier = Modifier.fillMaxWidth().height(0.5.dp)
                        .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f))
                )

                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xl))

                // Action Buttons
                Button(
                    onClick = {
                        if (postText.isNotBlank()) {
                            // Trimming happens only here, so the enabled check and the sent text
                            // agree: for example "  hi  " enables the button and is sent as "hi",
                            // while "   " keeps it disabled.
                            model.createPost(postText.trim())
                            // Navigates back right after calling createPost, so this screen shows
                            // no outcome of that call and the draft state is discarded with the
                            // screen.
                            AppNavigator.shared().navigateBackSafe()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(SeldaroDesignSystem.spacing.minTouch),
                    enabled = postText.isNotBlank(),
                    shape = SeldaroDesignSystem.shapes.small,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    // Label text only; whether the button can be pressed comes from the enabled
                    // flag tied to postText.isNotBlank().
                    Text("Post", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
