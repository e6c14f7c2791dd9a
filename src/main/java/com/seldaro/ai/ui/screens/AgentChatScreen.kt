/*
 * Composes the agent chat from AgentViewModel state: each view-model flow is collected into
 * Compose state, and UI actions call back into the view model. A wrapping top bar picks provider,
 * model, agent and conversation, and can mint a handoff or ask to clear the chat; below it come
 * setup shortcuts when no model exists, an error banner, the message list with the in-progress
 * stream, a tool approval banner, plan review controls and the input row. Menu and dialog
 * visibility, the draft, plan feedback and the pending handoff are local remembered state, so they
 * reset when the screen leaves composition.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.mcp.HandoffMinted
import com.seldaro.ai.mcp.HandoffPackager
import com.seldaro.ai.mcp.HandoffRegistry
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.ui.components.ApprovalBanner
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.MessageBubble
import com.seldaro.ai.ui.components.StickToBottomEffect
import com.seldaro.ai.ui.navigation.AiRoute
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AgentViewModel
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The agent chat: model picker, conversation history, the streamed transcript with tool
 * approvals and plan review, and the message box. [onNavigate] opens Settings when no model is set up.
 */
@Composable
fun AgentChatScreen(onNavigate: (AiRoute) -> Unit) {
    // The view model comes from Koin and holds the conversation; this composable only reads its
    // flows and forwards user actions.
    val vm: AgentViewModel = koinViewModel()
    val handoffs: HandoffRegistry = koinInject()
    // Each collectAsState recomposes the screen whenever its flow emits a new value.
    val messages by vm.messages.collectAsState()
    val isProcessing by vm.isProcessing.collectAsState()
    val streamText by vm.currentStreamText.collectAsState()
    val pendingApproval by vm.pendingApproval.collectAsState()
    val bannerError by vm.bannerError.collectAsState()
    val agentError by vm.agentError.collectAsState()
    val models by vm.availableModels.collectAsState()
    val selectedModel by vm.selectedModel.collectAsState()
    val sessions by vm.sessions.collectAsState()
    val planMode by vm.planModeEnabled.collectAsState()
    val currentProvider by vm.currentProvider.collectAsState()
    val agents by vm.availableAgents.collectAsState()
    val activeAgent by vm.activeAgent.collectAsState()
    // Used only by the Tiny Stack shortcut shown when there are no models.
    val downloads: ModelDownloadController = koinInject()

    var input by remember { mutableStateOf("") }
    var modelMenu by remember { mutableStateOf(false) }
    var providerMenu by remember { mutableStateOf(false) }
    var agentMenu by remember { mutableStateOf(false) }
    var historyMenu by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // null while the approve and revise buttons show; a string, possibly empty, while the revision
    // field is open.
    var feedback by remember { mutableStateOf<String?>(null) }
    // A non-null value opens AgentHandoffDialog; it pairs the minted handoff with the pack it was
    // minted from.
    var handoff by remember { mutableStateOf<Pair<HandoffMinted, HandoffPackager.Packed>?>(null) }
    val listState = rememberLazyListState()
    // Receives the list state with the message count and stream text, the values that change as
    // the chat grows.
    StickToBottomEffect(listState, messages.size, streamText)

    // Shared by the Enter key and the send button: blank input and input entered while a reply is
    // in progress are ignored, and the text is trimmed before it is sent.
    fun send() {
        if (input.isBlank() || isProcessing) return
        vm.sendMessage(input.trim())
        // The draft is cleared only after the message has been handed to the view model.
        input = ""
    }

    Column(Modifier.fillMaxSize().padding(AiSpacing.lg)) {
        // Wraps onto a second line on a narrow (phone) width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), itemVerticalAlignment = Alignment.CenterVertically) {
            Box {
                // With no current provider the button shows a placeholder label.
                TextButton(onClick = { providerMenu = true }) { Text(currentProvider?.name ?: "Select provider") }
                DropdownMenu(expanded = providerMenu, onDismissRequest = { providerMenu = false }) {
                    vm.providers.forEach { provider ->
                        DropdownMenuItem(
                            text = { Text(provider.name) },
                            onClick = { vm.switchProvider(provider.identifier); providerMenu = false },
                        )
                    }
                }
            }
            // Starts both a provider health check and a reload of the model list.
            IconButton(onClick = { vm.refreshProviderHealth(); vm.refreshModels() }, content = refreshIcon)
            Box {
                // A blank selectedModel shows the placeholder label instead.
                TextButton(onClick = { modelMenu = true }) { Text(selectedModel.ifBlank { "Select model" }) }
                DropdownMenu(expanded = modelMenu, onDismissRequest = { modelMenu = false }) {
                    // With no models the only entry leads to Settings, because the forEach below
                    // then adds nothing.
                    if (models.isEmpty()) {
                        DropdownMenuItem(
                            text = { Text("No models — set an API key in Settings", style = AiTheme.type.caption) },
                            onClick = { modelMenu = false; onNavigate(AiRoute.Settings) },
                        )
                    }
                    models.forEach { model ->
                        DropdownMenuItem(
                            text = { Text(model.displayName ?: model.name) },
                            onClick = { vm.selectModel(model.id); modelMenu = false },
                        )
                    }
                }
            }
            Box {
                // A null activeAgent is shown as General, matching the null that the General menu
                // entry selects.
                TextButton(onClick = { agentMenu = true }) { Text(activeAgent?.displayName ?: "General") }
                DropdownMenu(expanded = agentMenu, onDismissRequest = { agentMenu = false }) {
                    // checkIcon.takeIf yields the trailing icon only for the active choice and
                    // null otherwise, so only one entry is marked.
                    DropdownMenuItem(text = generalLabel, onClick = { vm.selectAgent(null); agentMenu = false }, trailingIcon = checkIcon.takeIf { activeAgent == null })
                    agents.forEach { agent ->
                        DropdownMenuItem(
                            text = { Text(agent.displayName) },
                            onClick = { vm.selectAgent(agent); agentMenu = false },
                            trailingIcon = checkIcon.takeIf { activeAgent?.id == agent.id },
                        )
                    }
                }
            }
            // The weighted spacer pushes the history, handoff and clear buttons to the end of
            // their line.
            Spacer(Modifier.weight(1f))
            Box {
                // Deleting a session from its row calls deleteSession without closing the menu.
                IconButton(onClick = { historyMenu = true }, content = historyIcon)
                DropdownMenu(expanded = historyMenu, onDismissRequest = { historyMenu = false }) {
                    DropdownMenuItem(
                        text = newChatLabel,
                        leadingIcon = addIcon,
                        onClick = { vm.newConversation(); historyMenu = false },
                    )
                    sessions.forEach { session ->
                        DropdownMenuItem(
                            text = { Text(session.title) },
                            onClick = { vm.switchToSession(session.id); historyMenu = false },
                            trailingIcon = {
                                IconButton(onClick = { vm.deleteSession(session.id) }, content = deleteConversationIcon)
                            },
                        )
                    }
                }
            }
            // Builds the handoff pack from the conversation and mints a handoff with a fixed
            // source name, the selected model (or "unknown" when none is set) and the pack's
            // summary; storing the pair opens the dialog at the end.
            IconButton(onClick = {
                val packed = vm.buildHandoffPack()
                handoff = handoffs.mint("seldaro-ai", selectedModel.ifBlank { "unknown" }, packed.summary) to packed
            }, content = swapHorizIcon)
            // Only opens the confirmation; the chat is cleared from the dialog.
            IconButton(onClick = { confirmClear = true }, content = clearChatIcon)
        }

        // No model to chat with: install the on-device Tiny Stack (and open the model library), or Ollama from Settings.
        if (models.isEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // One tap starts the Tiny Stack install and moves to the Models route.
                OutlinedButton(onClick = { downloads.installTinyStack(); onNavigate(AiRoute.Models) }, content = installTinyStackButtonContent)
                OutlinedButton(onClick = { onNavigate(AiRoute.Settings) }, content = installOllamaButtonContent)
            }
        }

        (bannerError ?: agentError)?.let { ErrorBanner(message = it, onDismiss = vm::dismissError) }

        // weight(1f) gives the list the space left over, keeping the approval, plan and input rows
        // below it on screen.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Messages are keyed by id so each item keeps its state when messages are added or
            // removed.
            items(messages, key = { it.id }) { message -> MessageBubble(message) }
            // The partial reply shows only while processing and once some text has streamed in.
            if (isProcessing && streamText.isNotEmpty()) {
                item { Text(streamText, style = AiTheme.type.body, color = AiTheme.colors.textPrimary) }
            }
        }

        // Shown while a tool call waits for the user's decision; approve and deny go straight to
        // the view model.
        pendingApproval?.let { approval ->
            Surface(color = MaterialTheme.colorScheme.tertiaryContainer, shape = MaterialTheme.shapes.small, content = pendingApprovalLabel)
            ApprovalBanner(
                toolName = approval.toolName,
                arguments = approval.arguments,
                onApprove = vm::approveToolCall,
                onDeny = vm::denyToolCall,
            )
        }

        // A finished plan-mode reply waits for the user's approval or revision request.
        if (planMode && !isProcessing && messages.lastOrNull()?.role == MessageRole.ASSISTANT) {
            // feedback is a delegated local var, so it is copied here for the null check to
            // smart-cast in both branches.
            val fb = feedback
            if (fb == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Button(onClick = vm::sendPlanApproval, content = approvePlanButtonContent)
                    // Setting feedback to an empty string switches to the revision field.
                    OutlinedButton(onClick = { feedback = "" }, content = rejectFeedbackButtonContent)
                }
            } else {
                OutlinedTextField(fb, { feedback = it }, placeholder = revisionPrompt, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // Submit stays disabled for blank feedback; sending resets feedback to null,
                    // which brings back the approve and revise buttons.
                    Button(
                        onClick = { vm.sendPlanRevisionRequest(fb); feedback = null },
                        enabled = fb.isNotBlank(),
                        content = submitRevisionButtonContent,
                    )
                    TextButton(onClick = { feedback = null }, content = cancelRevisionButtonContent)
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The key handler returns true for a plain Enter key-down, which consumes the event so
            // the field does not insert a newline.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = messagePlaceholder,
                // Enter sends; Shift+Enter goes on to a new line.
                modifier = Modifier.weight(1f).onPreviewKeyEvent {
                    (it.key == Key.Enter && it.type == KeyEventType.KeyDown && !it.isShiftPressed).also { enter -> if (enter) send() }
                },
            )
            Spacer(Modifier.width(AiSpacing.sm))
            // While a reply is in progress the button becomes Stop, so a new message cannot be
            // sent until it ends.
            if (isProcessing) {
                IconButton(onClick = vm::stopProcessing) { Icon(Icons.Default.Stop, "Stop") }
            } else {
                IconButton(onClick = ::send, enabled = input.isNotBlank()) { Icon(Icons.AutoMirrored.Filled.Send, "Send") }
            }
        }
    }

    // The chat is cleared only on confirm; dismissing or cancelling just hides the dialog.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = clearConversationTitle,
            text = clearConversationMessage,
            confirmButton = { TextButton(onClick = { vm.clearChat(); confirmClear = false }, content = clearButtonLabel) },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = cancelButtonLabel) },
        )
    }

    // Dismissing sets handoff back to null, which removes the dialog on the next recomposition.
    handoff?.let { (minted, packed) ->
        AgentHandoffDialog(minted = minted, packed = packed, onDismiss = { handoff = null })
    }
}
