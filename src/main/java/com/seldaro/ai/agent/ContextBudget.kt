/*
 * Keeps a StateFlow snapshot of how the model's context window is spent. The snapshot is computed
 * from the last seen conversation, the model id, the system prompt and two override sets, pinned
 * and dropped. bind pushes new messages and model ids in. The pin, drop, restore, clearUnpinned
 * and reset calls change the override sets and, after a real change, call rebuild, which
 * recomputes every entry and the used total from scratch. Overrides are keyed by ref id and stored
 * apart from the entries, so they reapply on each rebuild to any entry whose id comes back.
 * Dropped entries stay listed but add nothing to the used total.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Builds and maintains a [ContextBudgetSnapshot] from agent state signals.
 *
 * The pin/drop overrides are preserved across rebuilds by ref id.
 */
class ContextBudget(
    /** Lambda that returns the current system prompt — invoked on each rebuild. */
    private val systemPromptProvider: () -> String
) {

    /**
     * Stays EMPTY until the first rebuild; callers only get the read-only view below.
     */
    private val _snapshot = MutableStateFlow(ContextBudgetSnapshot.EMPTY)
    val snapshot: StateFlow<ContextBudgetSnapshot> = _snapshot.asStateFlow()

    /** Persisted overrides keyed by entry ref id. */
    private val pinned = mutableSetOf<String>()
    /**
     * pin and drop each remove the id from the other set, so those two calls never leave an id in
     * both sets. Ids need not match a current entry and stay until removed or reset.
     */
    private val dropped = mutableSetOf<String>()

    /** Last observed conversation and model id. */
    private var lastMessages: List<AgentMessage> = emptyList()
    /**
     * Stays empty until bind's first emission, so earlier rebuilds resolve the window with an
     * empty model id.
     */
    private var lastModelId: String = ""

    /**
     * Subscribe to a live conversation flow + model id flow. The snapshot
     * is rebuilt on every combined emission.
     */
    fun bind(
        scope: CoroutineScope,
        messagesFlow: StateFlow<List<AgentMessage>>,
        selectedModelFlow: StateFlow<String>
    ) {
        // combine runs only once both flows have a value, then again on each emission from either.
        // Storing both values before rebuild lets later pin or drop calls reuse them.
        combine(messagesFlow, selectedModelFlow) { messages, modelId ->
            lastMessages = messages
            lastModelId = modelId
            rebuild()
        }.onEach { }.launchIn(scope)
    }

    /** Pin a section so it survives [clearUnpinned]. Idempotent. */
    fun pin(refId: String) {
        // add returns false for an id that is already pinned, so repeat calls skip the rebuild;
        // pinning also clears a drop.
        if (pinned.add(refId)) {
            dropped.remove(refId)
            rebuild()
        }
    }

    fun unpin(refId: String) {
        // Rebuilds only if the id was actually pinned.
        if (pinned.remove(refId)) rebuild()
    }

    fun togglePin(refId: String) {
        if (refId in pinned) unpin(refId) else pin(refId)
    }

    /** Drop a section from the budget view (doesn't mutate history). */
    fun drop(refId: String) {
        // Dropping clears any pin; the entry still appears in the snapshot, flagged dropped.
        if (dropped.add(refId)) {
            pinned.remove(refId)
            rebuild()
        }
    }

    fun restore(refId: String) {
        // Removes only the drop; a pin cleared by drop is not brought back.
        if (dropped.remove(refId)) rebuild()
    }

    /** Drop every entry that isn't pinned. Pinned entries stay. */
    fun clearUnpinned() {
        // Works from the last published snapshot, so entries that first appear in a later rebuild
        // are not dropped by this call.
        val current = _snapshot.value
        val victims = buildList {
            current.systemPrompt?.let { if (!it.pinned) add(it.refId) }
            current.messages.filterNot { it.pinned }.forEach { add(it.refId) }
            current.retrievedChunks.filterNot { it.pinned }.forEach { add(it.refId) }
        }
        // With nothing unpinned there is no rebuild and no new emission.
        if (victims.isEmpty()) return
        dropped.addAll(victims)
        rebuild()
    }

    fun isPinned(refId: String): Boolean = refId in pinned
    fun isDropped(refId: String): Boolean = refId in dropped
    fun pinnedIds(): Set<String> = pinned.toSet()
    fun droppedIds(): Set<String> = dropped.toSet()

    /** Wipe pin + drop overrides and forget the last conversation. */
    fun reset() {
        // lastModelId is kept, so the window limit is unchanged. Until bind emits again, only the
        // system prompt entry, if any, remains.
        pinned.clear()
        dropped.clear()
        lastMessages = emptyList()
        rebuild()
    }

    // ── Internal compute ────────────────────────────────────────────────

    private fun rebuild() {
        // A throwing provider counts as an empty prompt, so no system entry is built and it adds
        // zero tokens.
        val sysText = runCatching { systemPromptProvider() }.getOrDefault("")
        val modelInfo = ModelRegistry.get(lastModelId)
        val windowTokens = modelInfo?.contextWindowTokens ?: DEFAULT_CONTEXT_LIMIT

        val systemEntry: ContextBudgetEntry? = if (sysText.isNotEmpty()) {
            val tokens = TokenEstimator.estimate(sysText, lastModelId)
            ContextBudgetEntry(
                refId = SYSTEM_PROMPT_ID,
                section = ContextBudgetSection.SYSTEM_PROMPT,
                role = MessageRole.SYSTEM,
                title = "System prompt",
                preview = sysText.take(SYSTEM_PROMPT_PREVIEW_CHARS).trim().ifEmpty { "(empty)" },
                tokens = tokens,
                pinned = SYSTEM_PROMPT_ID in pinned,
                dropped = SYSTEM_PROMPT_ID in dropped
            )
        } else null

        val messages = mutableListOf<ContextBudgetEntry>()
        val chunks = mutableListOf<ContextBudgetEntry>()

        for (msg in lastMessages) {
            // Tool results from tools outside RETRIEVAL_TOOL_NAMES stay in the message list.
            val isRetrievedChunk = msg.role == MessageRole.TOOL &&
                msg.toolName in RETRIEVAL_TOOL_NAMES
            val title = buildTitle(msg)
            val preview = buildPreview(msg)
            val source = if (isRetrievedChunk) extractSource(msg) else null
            // Per-message token count is estimated over a single-message list.
            val tokens = estimateAgentMessageTokens(msg, lastModelId)
            val entry = ContextBudgetEntry(
                refId = msg.id,
                section = if (isRetrievedChunk) ContextBudgetSection.RETRIEVED_CHUNK
                else ContextBudgetSection.MESSAGE,
                role = msg.role,
                title = title,
                preview = preview,
                tokens = tokens,
                pinned = msg.id in pinned,
                dropped = msg.id in dropped,
                source = source
            )
            if (isRetrievedChunk) chunks.add(entry) else messages.add(entry)
        }

        // Dropped entries are excluded here. Example: a 1,200-token prompt, messages of 300 and
        // 500 tokens with the 500 one dropped, and a 900-token chunk give used = 1,200 + 300 + 900
        // = 2,400.
        val sysTokens = systemEntry?.takeIf { !it.dropped }?.tokens ?: 0
        val msgTokens = messages.filterNot { it.dropped }.sumOf { it.tokens }
        val chunkTokens = chunks.filterNot { it.dropped }.sumOf { it.tokens }
        val used = sysTokens + msgTokens + chunkTokens

        // used is not checked against limitTokens, so it can exceed the window.
        _snapshot.value = ContextBudgetSnapshot(
            modelId = lastModelId,
            limitTokens = windowTokens,
            usedTokens = used,
            systemPrompt = systemEntry,
            messages = messages,
            retrievedChunks = chunks
        )
    }

    private fun buildTitle(msg: AgentMessage): String = when (msg.role) {
        MessageRole.USER -> "user"
        MessageRole.ASSISTANT -> "assistant"
        MessageRole.SYSTEM -> "system"
        // For example, toolName get_file gives the title "tool · get_file".
        MessageRole.TOOL -> msg.toolName?.let { "tool · $it" } ?: "tool"
    }

    private fun buildPreview(msg: AgentMessage): String {
        // An empty assistant message with tool calls read and write previews as "→ read, → write".
        val text = msg.content.ifEmpty {
            if (msg.role == MessageRole.ASSISTANT && msg.toolCalls.isNotEmpty())
                msg.toolCalls.joinToString(", ") { "→ ${it.name}" }
            else "(empty)"
        }
        // Join the lines so the preview stays on one line.
        return text.lineSequence()
            .joinToString(" ") { it.trim() }
            .take(MESSAGE_PREVIEW_CHARS)
            .trim()
    }

    /**
     * Best-effort source extraction for retrieved chunks: the first line of
     * the tool payload up to the first space or tab.
     */
    private fun extractSource(msg: AgentMessage): String? {
        val firstLine = msg.content.lineSequence().firstOrNull()?.trim().orEmpty()
        if (firstLine.isEmpty()) return null
        val wsIdx = firstLine.indexOfFirst { it == ' ' || it == '\t' }
        val candidate = if (wsIdx > 0) firstLine.take(wsIdx) else firstLine
        // Cap length.
        return candidate.take(80).ifEmpty { null }
    }

    /**
     * Each message is estimated on its own through estimateMessages, mapping its role to the
     * matching ChatMessage type.
     */
    private fun estimateAgentMessageTokens(msg: AgentMessage, modelId: String): Int {
        val chatMsg = when (msg.role) {
            MessageRole.USER -> ChatMessage.User(msg.content)
            MessageRole.ASSISTANT -> ChatMessage.Assistant(msg.content)
            MessageRole.SYSTEM -> ChatMessage.System(msg.content)
            MessageRole.TOOL -> ChatMessage.Tool(msg.content, toolName = msg.toolName)
        }
        return TokenEstimator.estimateMessages(listOf(chatMsg), modelId)
    }
}
