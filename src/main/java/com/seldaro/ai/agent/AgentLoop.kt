package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.FunctionCallData
import com.seldaro.ai.ai.ImageContent
import com.seldaro.ai.ai.ToolCallData
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.model.ToolCallInfo
import com.seldaro.ai.model.ToolCallStatus
import com.seldaro.ai.platform.FileSystem
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A fenced code block; optional language tag then a newline is consumed. */
private val TOOL_CALL_FENCE_REGEX =
    Regex("```[ \\t]*[A-Za-z0-9_+-]*[ \\t]*\\r?\\n?([\\s\\S]*?)```")

/** User-facing notice shown when a model wrote a tool call as text instead of running it. */
fun toolIncapabilityNotice(leakedTool: String): String =
    "\u26a0 This model described a tool call (\"$leakedTool\") as text instead of running it \u2014 it may not support tool use. Switch to a tool-capable model for tasks that read or edit files."

/**
 * Pull the model's JSON tool-call text out of a raw response.
 * Fenced-block-first: the first balanced span inside the first ```-framed
 * block wins. If there is no fenced block, or it holds no balanced span,
 * the balanced-bracket scan runs over the raw text. Returns `null` when no
 * `[`/`{` is present or no balanced span ever closes.
 */
fun extractToolCallJson(text: String): String? =
    TOOL_CALL_FENCE_REGEX.find(text)?.groupValues?.get(1)?.let(::firstBalancedJsonSpan)
        ?: firstBalancedJsonSpan(text)

/**
 * Every balanced JSON span of a raw response, in order. Spans inside the
 * first fenced block win if there are any; otherwise the whole text is scanned.
 */
fun extractAllToolCallJson(text: String): List<String> =
    TOOL_CALL_FENCE_REGEX.find(text)?.groupValues?.get(1)?.let(::allBalancedJsonSpans)?.takeIf { it.isNotEmpty() }
        ?: allBalancedJsonSpans(text)

/** First start char (`[`/`{`), then its balanced close; null if never balanced. */
private fun firstBalancedJsonSpan(text: String): String? {
    // Only the first opener is tried; if it never closes the result is null even when a later span
    // would balance.
    val span = balancedJsonSpanFrom(text, 0) ?: return null
    return text.substring(span.first, span.second)
}

/**
 * Bracket-counting scan from the first `[`/`{` at-or-after [from]: returns
 * the (start, endExclusive) of the span (depth back to 0), honoring string
 * literals and backslash-escapes so braces inside JSON strings don't
 * unbalance it. Returns null if no opener or the first span never closes.
 */
private fun balancedJsonSpanFrom(text: String, from: Int): Pair<Int, Int>? {
    var start = from
    while (start < text.length && text[start] != '[' && text[start] != '{') start++
    if (start >= text.length) return null
    val open = text[start]
    val close = if (open == '{') '}' else ']'
    var depth = 0
    var inString = false
    var escaped = false
    for (i in start until text.length) {
        val c = text[i]
        when {
            inString -> when {
                // The character after a backslash is consumed, so `\"` does not end the string.
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> inString = false
            }
            // A quote outside a string starts one, so brackets inside string values never change
            // the depth.
            c == '"' -> inString = true
            // Only the opener's own bracket kind is counted and the other kind is ignored, so in
            // `{"a":[1}` the `}` still closes the span.
            c == open -> depth++
            c == close -> {
                depth--
                if (depth == 0) return start to i + 1
            }
        }
    }
    return null
}

/**
 * Every balanced JSON array/object span, in order. Balancing only:
 * content validation is the caller's job.
 */
private fun allBalancedJsonSpans(text: String): List<String> {
    val spans = mutableListOf<String>()
    var from = 0
    while (from < text.length) {
        // An opener that never closes stops the whole scan, so later spans are lost: `{a} [1 {b}`
        // yields only `{a}`.
        val span = balancedJsonSpanFrom(text, from) ?: break
        spans += text.substring(span.first, span.second)
        // Resuming after the span's end means spans nested inside it are never reported on their
        // own.
        from = span.second
    }
    return spans
}

/**
 * Adjust a proposed context-split index so the kept suffix `history[split..]` never begins
 * with a [ChatMessage.Tool] message (whose paired assistant tool-call would be in the dropped
 * prefix `history[0..split)`). Returns the split nudged EARLIER past the run of tool messages,
 * or — if that reaches the start — LATER past the whole tool burst.
 */
fun safeTrimSplit(history: List<ChatMessage>, desired: Int): Int {
    val size = history.size
    if (size <= 1) return desired.coerceIn(0, size)
    // Clamped to 1..size-1 so that both the dropped prefix and the kept suffix start out
    // non-empty.
    val d = desired.coerceIn(1, size - 1)
    var s = d
    // Walk back over tool results. Example: [User, Assistant, Tool, Tool, User] with desired 3
    // returns 1, keeping the assistant with its results.
    while (s in 1 until size && history[s] is ChatMessage.Tool) s--
    if (s >= 1) return s
    s = d
    // Reached only when every message from index 1 to d is a tool result; the split then moves
    // past the burst and may equal size, keeping nothing.
    while (s < size && history[s] is ChatMessage.Tool) s++
    return s.coerceAtMost(size)
}

/** Tools whose results are actual fetched content, so the answer IS grounded. */
val WEB_PROVENANCE_TOOLS = setOf("deep_research", "web_search", "page_fetch")

/**
 * A line-anchored "Sources" heading. Heading lines only — NOT inline
 * prose ("according to sources:"). Markdown heading marks (`#`), bold
 * wrappers (`**`, `__`), blockquote markers and leading indentation are
 * tolerated around the word. A heading followed by more text on the same
 * line (`**Sources:** First …`) does not match.
 */
private val MODEL_SOURCES_HEADING_REGEX =
    Regex("""(?im)^[ \t>]*(?:#{1,6}\s*)?(?:\*\*|__)?\s*sources\s*:?\s*(?:\*\*|__)?\s*$""")

/** A URL anywhere in text — the marker of a fabricated citation section. */
private val CITATION_URL_REGEX = Regex("""https?://""", RegexOption.IGNORE_CASE)

/**
 * Strips a model-written "Sources" section that cites URLs when no fetched
 * content grounded the answer: those citations cannot be verified, so the
 * URL lines are removed and a note marks the answer as general knowledge.
 *
 * @param answer The final natural-language answer.
 * @param groundedByWebTool True when this run fetched web/page/research
 *   content; when true the answer is returned unchanged.
 */
fun stripUnverifiedSources(answer: String, groundedByWebTool: Boolean): String {
    if (groundedByWebTool) return answer
    // Only the first heading counts, and everything from it to the end of the answer is treated as
    // the sources block.
    val heading = MODEL_SOURCES_HEADING_REGEX.find(answer) ?: return answer
    val sourcesBlock = answer.substring(heading.range.first)
    if (!CITATION_URL_REGEX.containsMatchIn(sourcesBlock)) return answer
    var head = answer.substring(0, heading.range.first).trimEnd()
    // Keep the block's non-URL lines (heading included) when any line after
    // the heading still carries text.
    val sourcesLines = sourcesBlock.lines().filter { !CITATION_URL_REGEX.containsMatchIn(it) }
    // The block's first line is skipped here, so a heading with only URL lines beneath it drops
    // the whole block.
    val kept = sourcesLines.drop(1).filter { it.isNotBlank() }
    if (kept.isNotEmpty()) {
        val block = sourcesLines.joinToString("\n").trimEnd()
        head = if (head.isEmpty()) block else "$head\n\n$block"
    }
    // An answer that was nothing but the cited block is returned unchanged rather than replaced by
    // the bare note.
    if (head.isEmpty()) return answer
    return head +
        "\n\n_Answered from general knowledge — not verified against live sources._"
}


/**
 * Ids of tool calls declared by assistant messages in [history] that no
 * [ChatMessage.Tool] message answers, in declaration order.
 */
fun unansweredToolUseIds(history: List<ChatMessage>): Set<String> {
    // Insertion order survives the set difference; null ids are skipped, and answers for
    // undeclared ids have no effect.
    val declared = linkedSetOf<String>()
    val answered = hashSetOf<String>()
    for (message in history) {
        when (message) {
            is ChatMessage.Assistant -> message.toolCalls?.forEach { call -> call.id?.let(declared::add) }
            is ChatMessage.Tool -> message.toolCallId?.let(answered::add)
            else -> Unit
        }
    }
    return declared - answered
}


/**
 * The agent tool loop: sends the conversation to the current provider, runs the tool calls the
 * model makes (asking the user first for tools that require approval), feeds the results back and
 * repeats until the model answers without calling a tool.
 *
 * @param catalog the tools the loop reaches (the in-app catalog leaf).
 * @param contextFactory builds the execution context for the active agent definition.
 * @param catalogVersion the tool catalog's version; a change rebuilds the tool stack.
 */
class AgentLoop(
    private val catalog: ToolRegistry,
    private val contextFactory: (AgentDefinition?) -> ExecutionContext,
    private val catalogVersion: () -> Long = { 0L },
) {
    var hookRegistry: HookRegistry? = null
    var resourceIndexProvider: ((modelId: String) -> String?)? = null

    /** Taint of the current conversation; a new conversation starts untainted. */
    var taintTracker: ConversationTaintTracker = ConversationTaintTracker()
        private set

    internal val toolTimeoutMs: Long = DEFAULT_TOOL_TIMEOUT_MS

    private val _messages = MutableStateFlow<List<AgentMessage>>(emptyList())
    val messages: StateFlow<List<AgentMessage>> = _messages.asStateFlow()
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()
    internal val _currentStreamText = MutableStateFlow("")
    val currentStreamText: StateFlow<String> = _currentStreamText.asStateFlow()
    private val _pendingApproval = MutableStateFlow<PendingApprovalInfo?>(null)
    val pendingApproval: StateFlow<PendingApprovalInfo?> = _pendingApproval.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _lastTurnDegradation = MutableStateFlow<ToolIncapableTurn?>(null)
    val lastTurnDegradation: StateFlow<ToolIncapableTurn?> = _lastTurnDegradation.asStateFlow()

    /** The provider-facing history, kept in step with [messages]. */
    private val history = mutableListOf<ChatMessage>()
    private var provider: AIProvider? = null
    private var summarizer: ConversationSummarizer? = null
    private var retriever: ConversationRetriever? = null
    private var contextBudget: ContextBudget? = null
    private var autoSummarize = false
    private var selfVerifier: SelfVerifier? = null
    private var verifyFs: FileSystem? = null
    private var readStaged: (suspend (String) -> String?)? = null
    private var degradationClaimed = false
    private var groundingProvider: (suspend (String, PrivacyMode) -> String?)? = null
    private var checkpointSink: TranscriptCheckpointSink? = null
    private var activeAgent: AgentDefinition? = null
    private var approachHint: String? = null
    private var activeConversationId: String? = null
    private var workspacePath: String? = null
    private var workspaceName: String? = null
    private var workspaceProjects: List<Pair<String, String>> = emptyList()
    private var job: Job? = null
    private var approvalAnswer: CompletableDeferred<Boolean>? = null
    private var checkpointSeq = 0L

    fun setProvider(provider: AIProvider?) { this.provider = provider }
    fun setSummarizer(summarizer: ConversationSummarizer?) { this.summarizer = summarizer }
    fun setRetriever(retriever: ConversationRetriever?) { this.retriever = retriever }
    fun setContextBudget(budget: ContextBudget?) { contextBudget = budget }
    fun setAutoSummarizeEnabled(enabled: Boolean) { autoSummarize = enabled }
    fun setActiveAgent(definition: AgentDefinition?) { activeAgent = definition }
    fun setApproachHint(hint: String?) { approachHint = hint }
    fun setActiveConversationId(id: String?) { activeConversationId = id }
    fun setCheckpointSink(sink: TranscriptCheckpointSink?) { checkpointSink = sink }
    fun setGroundingProvider(provider: (suspend (String, PrivacyMode) -> String?)?) { groundingProvider = provider }
    fun clearError() { _error.value = null }
    fun clearLastTurnDegradation() { _lastTurnDegradation.value = null }

    /** The caller posts its own notice (or reroutes) for a tool-incapable turn. */
    fun claimDegradationPolicy() { degradationClaimed = true }

    fun setSelfVerifier(
        verifier: SelfVerifier?,
        fileSystem: FileSystem?,
        readStaged: (suspend (String) -> String?)? = null,
    ) {
        selfVerifier = verifier
        verifyFs = fileSystem
        this.readStaged = readStaged
    }

    fun setWorkspaceContext(path: String?, name: String?, projects: List<Pair<String, String>>) {
        workspacePath = path
        workspaceName = name
        workspaceProjects = projects
    }

    /** The system prompt sent at the head of every request. */
    fun buildSystemPrompt(): String = buildString {
        append(activeAgent?.systemPrompt ?: DEFAULT_SYSTEM_PROMPT)
        workspacePath?.let {
            append("\n\nActive project: ${workspaceName ?: it} ($it). File tools resolve relative paths here.")
        }
        if (workspaceProjects.isNotEmpty()) {
            append("\nIndexed projects: ")
            append(workspaceProjects.joinToString(", ") { (name, path) -> "$name ($path)" })
        }
        approachHint?.let { append("\n\n").append(it) }
    }

    fun addSystemNotice(text: String) {
        _messages.value = _messages.value + AgentMessage(role = MessageRole.SYSTEM, content = text)
    }

    fun clearMessages() {
        stopProcessing()
        history.clear()
        _messages.value = emptyList()
        taintTracker = ConversationTaintTracker()
        _error.value = null
        contextBudget?.reset()
    }

    /** Replaces the transcript with [msgs] (a restored session). */
    fun restoreMessages(msgs: List<AgentMessage>) {
        history.clear()
        // Tool results follow their assistant turn in call order, so each takes the next call's id.
        val callIds = ArrayDeque<String>()
        history += msgs.mapNotNull { m ->
            if (m.role == MessageRole.ASSISTANT) callIds.apply { clear(); addAll(m.toolCalls.map { it.id }) }
            m.toChatMessage(if (m.role == MessageRole.TOOL) callIds.removeFirstOrNull() else null)
        }
        taintTracker = ConversationTaintTracker()
        _messages.value = msgs
    }

    fun approveToolCall() { approvalAnswer?.complete(true) }
    fun denyToolCall() { approvalAnswer?.complete(false) }

    fun stopProcessing() {
        job?.cancel()
        approvalAnswer?.complete(false)
        _pendingApproval.value = null
        _currentStreamText.value = ""
        _isProcessing.value = false
    }

    /** Starts a turn for [text] in [scope]; ignored while a turn is running. */
    fun sendMessage(text: String, modelId: String, scope: CoroutineScope, images: List<ImageContent> = emptyList()) {
        if (_isProcessing.value) return
        _isProcessing.value = true
        _error.value = null
        job = null
        job = scope.launch {
            try {
                runTurn(text, modelId, images)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: e::class.simpleName
            } finally {
                if (job == null || job === coroutineContext[Job]) {
                    _currentStreamText.value = ""
                    _pendingApproval.value = null
                    _isProcessing.value = false
                }
            }
        }
    }

    /** Summarizes all but the last few messages into one system message. */
    suspend fun summarizeNow(modelId: String) {
        val s = summarizer ?: return
        if (history.size <= KEEP_RECENT) return
        val split = safeTrimSplit(history, history.size - KEEP_RECENT)
        val summary = s.summarize(history.subList(0, split).toList(), modelId) ?: return
        val kept = history.subList(split, history.size).toList()
        history.clear()
        history += ChatMessage.System("Summary of earlier conversation:\n$summary")
        history += kept
        val ui = _messages.value
        var count = 0
        var start = ui.size
        while (start > 0 && count < kept.size) {
            start--
            if (ui[start].role != MessageRole.SYSTEM) count++
        }
        val keptUi = ui.subList(start, ui.size).toList()
        _messages.value = listOf(AgentMessage(role = MessageRole.SYSTEM, content = "Summary of earlier conversation:\n$summary")) + keptUi
    }

    private suspend fun runTurn(text: String, modelId: String, images: List<ImageContent>) {
        val provider = provider ?: error("No AI provider is configured")
        val grounding = groundingProvider?.invoke(text, PrivacyMode.OFF)
        val recall = activeConversationId?.let { id ->
            retriever?.recallText(
                ConversationRetriever.RecallRequest(
                    conversationId = id,
                    query = text,
                    residentIds = _messages.value.map { it.id }.toSet(),
                    model = modelId,
                ),
            )
        }
        history += ChatMessage.User(text, images)
        append(
            AgentMessage(
                role = MessageRole.USER,
                content = text,
                images = images.map { MessageImage(mediaType = it.mediaType, base64 = it.base64) },
            ),
        )
        if (autoSummarize && history.size > AUTO_SUMMARIZE_AT) summarizeNow(modelId)

        var builtVersion = catalogVersion()
        val registry = Ref.ObjectRef<ToolRegistry>().apply { element = buildRegistry() }
        var groundedByWebTool = false
        repeat(MAX_TOOL_ROUNDS) {
            if (catalogVersion() != builtVersion) {
                builtVersion = catalogVersion()
                registry.element = buildRegistry()
            }
            val tools = registry.element.toolDefinitions()
            val system = buildString {
                append(buildSystemPrompt())
                resourceIndexProvider?.invoke(modelId)?.let { append("\n\n").append(it) }
                grounding?.takeIf { it.isNotBlank() }?.let { append("\n\nRelevant code:\n").append(it) }
                recall?.takeIf { it.isNotBlank() }?.let { append("\n\nRecalled conversation:\n").append(it) }
            }
            val accumulated = Ref.ObjectRef<String>().apply { element = "" }
            val refusal = Ref.ObjectRef<ProviderRefusal?>()
            val toolCalls = Ref.ObjectRef<List<ToolCallData>?>()
            provider.chat(modelId, listOf(ChatMessage.System(system)) + history, tools)
                .collect(ChunkCollector(accumulated, this, refusal, toolCalls))
            _currentStreamText.value = ""
            refusal.element?.let {
                _error.value = ProviderRefusals.describe(it, provider.identifier)
                return
            }
            val calls = toolCalls.element.orEmpty()
            if (calls.isEmpty()) {
                val leaked = ToolCallDegradationDetector.diagnose(0, accumulated.element, tools.map { it.name })
                if (leaked != null) {
                    _lastTurnDegradation.value = ToolIncapableTurn(modelId, leaked)
                    if (!degradationClaimed) addSystemNotice(toolIncapabilityNotice(leaked))
                }
                val answer = stripUnverifiedSources(accumulated.element, groundedByWebTool)
                history += ChatMessage.Assistant(answer)
                append(AgentMessage(role = MessageRole.ASSISTANT, content = answer))
                checkpoint()
                return
            }
            history += ChatMessage.Assistant(accumulated.element, calls)
            append(
                AgentMessage(
                    role = MessageRole.ASSISTANT,
                    content = accumulated.element,
                    toolCalls = calls.map { ToolCallInfo(id = it.id ?: "", name = it.function.name, arguments = it.argumentMap()) },
                ),
            )
            val outcomes = calls.mapIndexed { index, call -> decide(index, call, registry.element) }
            val executed = runToolCalls(outcomes.filter { it.approved }, registry).associateBy { it.index }
            for (outcome in outcomes) {
                val name = outcome.call.function.name
                val result = executed[outcome.index]?.let { exec ->
                    exec.verifySummary?.let { "${exec.result}\n\n$it" } ?: exec.result
                } ?: "Error: tool '$name' was not run: ${outcome.skipReason ?: "denied"}"
                if (name in WEB_PROVENANCE_TOOLS && !result.startsWith("Error")) groundedByWebTool = true
                history += ChatMessage.Tool(result, toolCallId = outcome.call.id, toolName = name)
                append(AgentMessage(role = MessageRole.TOOL, content = result, toolName = name))
            }
            markCalls(outcomes, executed.keys)
            checkpoint()
        }
        addSystemNotice("Stopped after $MAX_TOOL_ROUNDS tool rounds without a final answer.")
    }

    private fun buildRegistry(): ToolRegistry {
        val ctx = contextFactory(activeAgent)
        return buildToolRegistry(
            catalog,
            ctx.copy(
                services = ctx.services.copy(
                    hookRegistry = ctx.services.hookRegistry ?: hookRegistry,
                    selfVerifier = ctx.services.selfVerifier ?: selfVerifier,
                    verifyFs = ctx.services.verifyFs ?: verifyFs,
                    stagedReader = ctx.services.stagedReader ?: readStaged,
                    taint = ctx.services.taint ?: taintTracker,
                ),
            ),
        )
    }

    /** Asks the user before a call whose tool requires approval; other calls pass. */
    private suspend fun decide(index: Int, call: ToolCallData, registry: ToolRegistry): ApprovalOutcome {
        if (call.malformedArguments) return ApprovalOutcome(index, call, false, "malformed arguments")
        if (!registry.requiresApproval(call.function.name)) return ApprovalOutcome(index, call, true)
        val answer = CompletableDeferred<Boolean>()
        approvalAnswer = answer
        _pendingApproval.value = PendingApprovalInfo(call.function.name, call.argumentMap())
        val approved = try {
            answer.await()
        } finally {
            _pendingApproval.value = null
            approvalAnswer = null
        }
        return ApprovalOutcome(index, call, approved, if (approved) null else "denied by user")
    }

    /** Runs one approved call against the active registry. */
    internal suspend fun executeToolCall(activeRegistry: Ref.ObjectRef<ToolRegistry>, outcome: ApprovalOutcome): String =
        activeRegistry.element.execute(outcome.call.function.name, outcome.call.function.arguments)

    /** Cuts a tool result longer than [MAX_TOOL_RESULT_CHARS], saying how much was dropped. */
    internal fun truncateToolResult(raw: String): String =
        if (raw.length <= MAX_TOOL_RESULT_CHARS) raw
        else raw.take(MAX_TOOL_RESULT_CHARS) + "\n… [truncated ${raw.length - MAX_TOOL_RESULT_CHARS} characters]"

    private fun markCalls(outcomes: List<ApprovalOutcome>, ran: Set<Int>) {
        val msgs = _messages.value
        val i = msgs.indexOfLast { it.role == MessageRole.ASSISTANT && it.toolCalls.isNotEmpty() }
        if (i < 0) return
        val updated = msgs[i].copy(
            toolCalls = msgs[i].toolCalls.mapIndexed { n, info ->
                info.copy(
                    status = when {
                        n in ran -> ToolCallStatus.COMPLETED
                        outcomes.getOrNull(n)?.approved == false -> ToolCallStatus.DENIED
                        else -> ToolCallStatus.FAILED
                    },
                )
            },
        )
        _messages.value = msgs.toMutableList().also { it[i] = updated }
    }

    private fun append(message: AgentMessage) {
        _messages.value = _messages.value + message
    }

    private suspend fun checkpoint() {
        checkpointSink?.checkpoint(++checkpointSeq, _messages.value)
    }

    private fun ToolCallData.argumentMap(): Map<String, String> =
        function.arguments.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() }

    private fun AgentMessage.toChatMessage(toolCallId: String?): ChatMessage? = when (role) {
        MessageRole.USER -> ChatMessage.User(content)
        MessageRole.ASSISTANT -> ChatMessage.Assistant(
            content,
            toolCalls.map { call ->
                ToolCallData(call.id.ifEmpty { null }, FunctionCallData(call.name, JsonObject(call.arguments.mapValues { (_, v) -> JsonPrimitive(v) })))
            }.ifEmpty { null },
        )
        MessageRole.SYSTEM -> null
        MessageRole.TOOL -> ChatMessage.Tool(content, toolCallId = toolCallId?.ifEmpty { null }, toolName = toolName)
    }

    private companion object {
        const val DEFAULT_TOOL_TIMEOUT_MS = 120_000L
        const val MAX_TOOL_ROUNDS = 25
        const val MAX_TOOL_RESULT_CHARS = 60_000
        const val KEEP_RECENT = 6
        const val AUTO_SUMMARIZE_AT = 40
        const val DEFAULT_SYSTEM_PROMPT =
            "You are Seldaro, a coding assistant working in the user's indexed projects. " +
                "Use the available tools to read, search and edit files; explain what you changed."
    }
}
