/*
 * Renders one conversation's thread. It resolves participant display names, loads messages through
 * MessageViewModel, asks for older pages as the reversed list scrolls near its top, and shows a
 * peer-typing line driven by socket events. Socket callbacks and effects write Compose state
 * (senderNames, peerTyping, typingTick, peerName), and the column below reads it. Typing is also
 * emitted on each text change when the config enables it. Leaving or switching conversation
 * unregisters both handlers and emits a final not-typing signal.
 */
package com.seldaro.communication.message.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.message.ui.component.MessageCard
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.communication.participant.model.Participant
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.ui.component.chat.ChatBox
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import com.seldaro.core.network.AppJson
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Full-screen thread view that loads older messages on scroll-up, with a live
 * peer-typing indicator over the `TYPING` / `TYPING_STOPPED` realtime
 * events. Broadcasts the viewer's own typing state via
 * [ChatBox][com.seldaro.ui.component.chat.ChatBox]'s `onSet` callback.
 */
class MessageScreen(val conversation: Conversation) {

    @Composable
    fun Content() {
        val me = remember { AuthHandler.shared().userId }
        var peer by remember { mutableStateOf(Participant("")) }
        val isGroup = conversation.isGroup == 1
        // Keyed on conversation.id, so switching conversations drops the old name map instead of
        // showing stale names.
        var senderNames by remember(conversation.id) { mutableStateOf<Map<String, String>>(emptyMap()) }

        val vm = rememberViewModel(conversation.id) { MessageViewModel() }
        val messagesFlow by vm.allMessages.collectAsState()
        var text by remember { mutableStateOf(TextFieldValue("")) }
        var sending by remember(conversation.id) { mutableStateOf(false) }
        val list = rememberLazyListState()

        var peerTyping by remember(conversation.id) { mutableStateOf(false) }
        // Only read as the key of the timeout effect below; bumping it cancels and restarts that
        // effect.
        var typingTick by remember(conversation.id) { mutableStateOf(0) }
        var peerName by remember(conversation.id) { mutableStateOf("") }

        LaunchedEffect(conversation.id) {
            val provider = SeldaroCommunication.shared().config.participantProvider
            val resolved = mutableMapOf<String, String>()
            // Participants arrive as one comma-separated id string, e.g. " a, ,b" yields "a" and
            // "b". Ids the provider cannot resolve, or a null provider, are skipped. Names are
            // stored only when non-blank. senderNames is assigned once after the loop, so the UI
            // sees one update, and retrieve runs only after names are ready.
            conversation.participants.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { id ->
                    val p = provider?.resolve(id) ?: return@forEach
                    if (p.displayName.isNotBlank()) resolved[id] = p.displayName
                    if (id != me) peer = p
                }
            senderNames = resolved
            vm.retrieve(conversation.id)
        }

        LaunchedEffect(conversation.id) {
            // Re-emits whenever the last visible index or item count changes. With reverseLayout,
            // higher indices sit nearer the top. For total 50, index 47 or more triggers
            // loadOlder. An empty list yields total 0 and never loads. distinctUntilChanged
            // suppresses repeats for the same pair only.
            snapshotFlow {
                val info = list.layoutInfo
                (info.visibleItemsInfo.lastOrNull()?.index ?: 0) to info.totalItemsCount
            }.distinctUntilChanged().collect { (last, total) ->
                if (total > 0 && last >= total - 3) vm.loadOlder(conversation.id)
            }
        }

        DisposableEffect(conversation.id) {
            val sock = CommunicationSocket.shared()
            // Ignores events for other conversations and the viewer's own echo. The state-backed
            // senderNames is read when the event arrives, so names resolved later still apply. A
            // missing or unknown userId leaves peerName empty.
            val onTyping: (String?) -> Unit = { raw ->
                val uid = field(raw, "userId")
                if (field(raw, "conversationId") == conversation.id &&
                    uid != me) {
                    // The name comes from the resolved participant whose id matches the userId in
                    // the payload.
                    peerName = uid?.let { senderNames[it] } ?: ""
                    peerTyping = true
                    typingTick++
                }
            }
            // Hides the indicator on any stop event for this conversation, whoever sent it.
            val onStop: (String?) -> Unit = { raw ->
                if (field(raw, "conversationId") == conversation.id) peerTyping = false
            }
            sock.on("TYPING", onTyping)
            sock.on("TYPING_STOPPED", onStop)
            // Runs when conversation.id changes or the screen leaves composition. The same lambda
            // instances are passed to off so they match what on registered.
            onDispose {
                sock.off("TYPING", onTyping)
                sock.off("TYPING_STOPPED", onStop)
                CommunicationSocket.shared().emitTyping(conversation.id, false)
            }
        }

        // Each TYPING bumps typingTick, which cancels a pending delay and starts a fresh one. For
        // example, events at 0 ms and 2000 ms hide the line at 5500 ms, unless TYPING_STOPPED
        // arrives sooner.
        LaunchedEffect(typingTick) {
            if (peerTyping) {
                delay(3_500)
                peerTyping = false
            }
        }

        Column(Modifier.fillMaxSize()) {
            // In this branch the LazyColumn is not composed, so the list state reports zero items
            // and the paging effect stays idle.
            if (messagesFlow.isEmpty()) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(SeldaroDesignSystem.spacing.xxxl),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "No messages yet. Say hello!",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    state = list,
                    reverseLayout = true,
                ) {
                    itemsIndexed(messagesFlow, key = { _, m -> m.id }) { index, msg ->
                        val prev = messagesFlow.getOrNull(index - 1)
                        val showSender = prev == null || prev.userId != msg.userId
                        MessageCard(
                            message = msg,
                            isOwn = msg.userId == me,
                            senderName = senderNames[msg.userId],
                            showSender = showSender,
                            isGroup = isGroup,
                            onClick = {},
                        )
                    }
                }
            }

            if (peerTyping) {
                // Falls back when the typing user had no resolved name.
                val who = peerName.ifBlank { "Someone" }
                Text(
                    "$who is typing…",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = SeldaroDesignSystem.spacing.lg,
                            vertical = SeldaroDesignSystem.spacing.xs,
                        ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // sending blocks a second send until vm.create's callback clears it. The field is
            // emptied and a not-typing signal sent before the request completes. Blank or
            // whitespace-only input does nothing.
            val onSend: (String) -> Unit = { msg ->
                val trimmed = msg.trim()
                if (trimmed.isNotEmpty() && !sending) {
                    sending = true
                    text = TextFieldValue("")
                    CommunicationSocket.shared().emitTyping(conversation.id, false)
                    vm.create(conversation.id, trimmed) { sending = false }
                }
            }
            // Emits on every change: true while any text remains, false once the field is emptied.
            val onSet: (TextFieldValue) -> Unit = {
                text = it
                if (SeldaroCommunication.shared().config.enableTypingIndicators) {
                    CommunicationSocket.shared().emitTyping(conversation.id, it.text.isNotEmpty())
                }
            }
            ChatBox(
                onSendChatClickListener = onSend,
                chatBoxValue = text,
                onChange = onSet,
                modifier = Modifier.wrapContentSize(),
            )
        }
    }

    /** Reads a top-level string field from a realtime JSON payload, or null if absent or malformed. */
    private fun field(payload: String?, key: String): String? {
        // Returns null for a missing key. It also returns null for any parse failure, a non-object
        // payload, or a non-primitive value, since each throws and is caught here.
        if (payload == null) return null
        return try {
            AppJson.json.parseToJsonElement(payload).jsonObject[key]?.jsonPrimitive?.content
        } catch (e: Exception) {
            null
        }
    }
}
