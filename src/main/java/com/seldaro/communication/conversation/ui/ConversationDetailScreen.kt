/*
 * Renders one conversation: a top bar, the message list or an empty placeholder, and a chat input
 * box. Content gets a conversation view model and a message view model from rememberViewModel,
 * keyed on conversationId, and collects their flows as Compose state. It then launches two
 * effects. The first sets up media sending and loads conversations. The second resolves the other
 * participant and loads messages, and it runs again whenever the conversation's participant string
 * changes. The title, the list and sending all read that shared state.
 */
package com.seldaro.communication.conversation.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.communication.message.ui.component.MessageCard
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.ui.component.chat.ChatBox
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class ConversationDetailScreen(private val conversationId: String) {
    /**
     * Passed unchanged to ChatBox as its attachment click handler, so leaving it null passes null.
     */
    var onAttachmentRequested: (() -> Unit)? = null
    /**
     * Assigned by Content's first effect, so it stays null until that effect has run. Its
     * arguments are file id, file name and MIME type, which sendMedia receives in a different
     * order.
     */
    var onMediaSelected: ((String, String, String) -> Unit)? = null

    @Composable
    fun Content() {
        // Holds the most recently resolved other participant and feeds the one-to-one title.
        val selectedParticipant = remember { mutableStateOf(Participant("")) }
        val conversationViewModel = rememberViewModel(conversationId) { ConversationViewModel() }
        val conversations = conversationViewModel.allConversations.collectAsState()
        val messageViewModel = rememberViewModel(conversationId) { MessageViewModel() }
        val messages = messageViewModel.allMessages.collectAsState()
        val inputState = remember { mutableStateOf(TextFieldValue("")) }

        // conversationId is a constructor value, so this effect runs once each time Content enters
        // composition.
        LaunchedEffect(conversationId) {
            onMediaSelected = { fileId, fileName, mimeType ->
                val businessId = SeldaroCommunication.shared().config.businessId
                messageViewModel.sendMedia(
                    conversationId,
                    mimeType,
                    fileId,
                    fileName,
                    businessId,
                ) { }
            }
            conversationViewModel.retrieve()
        }

        // Until retrieve() delivers a matching id, a new Conversation with only its id set is
        // used, so its other fields keep their defaults.
        val conversation = conversations.value.firstOrNull { it.id == conversationId }
            ?: Conversation().also { it.id = conversationId }

        // Resolves the other participants of the conversation, then loads its messages.
        LaunchedEffect(conversationId, conversation.participants) {
            val provider = SeldaroCommunication.shared().config.participantProvider
            // participants is a comma-separated id string, and empty pieces are dropped: "u1,,u2"
            // gives [u1, u2], and "" gives an empty list.
            val ids = conversation.participants.split(",").filter { it.isNotEmpty() }
            for (id in ids) {
                // Skips the signed-in user and does nothing when no provider is configured. With
                // several other ids, each non-null result overwrites the previous one, so the last
                // resolved participant wins.
                if (id != AuthHandler.shared().userId && provider != null) {
                    val participant = provider.resolve(id)
                    if (participant != null) {
                        selectedParticipant.value = participant
                    }
                }
            }
            // Runs only after the resolution loop finishes, so messages load again each time
            // participants changes.
            messageViewModel.retrieve(conversationId)
        }

        // Only isGroup == 1 is treated as a group; every other value uses the one-to-one title.
        val title = if (conversation.isGroup == 1) {
            conversation.groupName.ifBlank { "Group Chat" }
        } else {
            selectedParticipant.value.displayName.ifBlank { "Chat" }
        }

        Column(modifier = Modifier.fillMaxSize()) {
            SeldaroTopBar(
                title = title,
                onBack = {
                    AppNavigator.shared().navigateBackSafe()
                },
            )

            if (messages.value.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(SeldaroDesignSystem.spacing.xxxl),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "No messages yet. Say hello!",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // With reverseLayout, the first message in the list sits at the bottom and the
                // list grows upward.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    reverseLayout = true,
                ) {
                    // Messages are keyed by id, so the ids in the list must be unique.
                    items(messages.value, key = { it.id }) { message ->
                        MessageCard(message = message) { }
                    }
                }
            }

            ChatBox(
                onSendChatClickListener = { text ->
                    val trimmed = text.trim()
                    if (trimmed.isNotEmpty()) {
                        messageViewModel.create(conversationId, trimmed) { created ->
                            if (created != null) {
                                // The input is cleared only when create returns a message; on a
                                // null result the typed text stays for a retry.
                                inputState.value = TextFieldValue("")
                            }
                        }
                    }
                },
                chatBoxValue = inputState.value,
                onChange = { inputState.value = it },
                onAttachmentClick = onAttachmentRequested,
            )
        }
    }
}
