package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.ai.ToolCallData
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolDispatcherImpl
import com.seldaro.ai.platform.Logger
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Tool-call loop that powers the `task` tool.
 *
 * A sub-agent is a short-lived child of the main chat agent: same model
 * provider, same MCP toolset, but its own conversation history. We give
 * the child:
 *
 *  * A focused system prompt describing its single job.
 *  * The full tool catalogue MINUS the `task` and `task_plan` tools (no
 *    recursion).
 *  * An optional system message with preloaded file contents and code
 *    context, followed by a user message containing the task description.
 *
 * The run loop is the same chat/tool/chat shape the main agent uses, with
 * two extra guards: a [maxToolCalls] cap and a [maxTokens] cap (estimated
 * with [TokenEstimator]). Hitting either cap short-circuits to a
 * `[truncated: …]` marker followed by the most recent assistant text, so
 * the parent still gets something coherent back instead of an exception.
 */
class SubAgentRunner(
    private val providerRegistry: AIProviderRegistry,
    /**
     * Supplies the dispatcher at run time, so the runner can be constructed
     * before the dispatcher exists. Sub-agent tool calls go through one
     * [ToolRegistry] built over the dispatcher's tools; the `task`/`task_plan`
     * chain tools are filtered out (no recursion).
     */
    private val toolDispatcherProvider: () -> ToolDispatcher,
    /** Retained dependency; not read by this class. */
    @Suppress("unused") private val repository: AppDataRepository,
    private val hookRegistryProvider: () -> HookRegistry? = { null },
    private val metricsProvider: () -> McpMetrics? = { null },
    /** Active project path, forwarded to context grounding only when non-blank. */
    private val activeProjectPathProvider: () -> String? = { null },
    private val nowMsProvider: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val maxLiveSessions: Int = MAX_LIVE_SESSIONS,
    private val sessionIdleTtlMs: Long = SESSION_IDLE_TTL_MS,
    private val sessionAbsoluteTtlMs: Long = SESSION_ABSOLUTE_TTL_MS,
) {
    /** Adapts a single captured [ToolDispatcher] into the dispatcher-provider lambda. */
    constructor(
        providerRegistry: AIProviderRegistry,
        toolDispatcher: ToolDispatcher,
        repository: AppDataRepository,
    ) : this(providerRegistry, { toolDispatcher }, repository)

    /** State of one resumable child session. */
    internal class ChildSession(
        val id: String,
        val ownerKey: String,
        val surface: ToolSurface,
        val model: String,
        val history: MutableList<ChatMessage>,
        val transcript: MutableList<TranscriptEvent>,
        var toolCallCount: Int,
        val maxToolCalls: Int,
        val maxTokens: Int,
        val createdAtMs: Long,
        var lastUsedMs: Long,
    ) {
        /** Serialises runs that mutate this session's history and counters. */
        val runLock = Mutex()
    }

    /**
     * Thread-safe, TTL/LRU-bounded store for resumable child sessions.
     *
     * All state sits behind a single [Mutex], and the reap/cap pass runs inside
     * that same lock, so a session is either present-and-valid or gone. Reaping
     * is driven on every access (and via [expireStale]); there is no
     * independent background timer.
     */
    internal class ChildSessionStore(
        private val maxSessions: Int,
        private val idleTtlMs: Long,
        private val absoluteTtlMs: Long,
    ) {
        // LinkedHashMap keeps insertion order; the cap evicts by lastUsedMs.
        private val mutex = Mutex()
        private val store = LinkedHashMap<String, ChildSession>()

        suspend fun create(
            surface: ToolSurface,
            model: String,
            history: MutableList<ChatMessage>,
            transcript: MutableList<TranscriptEvent>,
            toolCallCount: Int,
            maxToolCalls: Int,
            maxTokens: Int,
            ownerKey: String,
            nowMs: Long,
        ): String = mutex.withLock {
            reapInternal(nowMs)
            // The id is "sess_" followed by the 32 hex characters of a random UUID, with the
            // dashes removed.
            val sessionId = "sess_" + Uuid.random().toString().replace("-", "")
            store[sessionId] = ChildSession(
                id = sessionId,
                ownerKey = ownerKey,
                surface = surface,
                model = model,
                history = history,
                transcript = transcript,
                toolCallCount = toolCallCount,
                maxToolCalls = maxToolCalls,
                maxTokens = maxTokens,
                createdAtMs = nowMs,
                lastUsedMs = nowMs,
            )
            // Runs after the insert, so the new session counts toward the cap. Its lastUsedMs is
            // the time it is stored, so older sessions are evicted before it. With maxSessions <= 0
            // everything is removed and the returned id never resolves.
            enforceCapInternal()
            sessionId
        }

        /**
         * Fetch a session for continuation. Returns null if it is absent,
         * expired (idle/absolute TTL), or owned by a different caller. Expiry
         * is evaluated INCLUSIVE of the bound — a session idle for exactly
         * [idleTtlMs] is still live; it must be idle for strictly more than the
         * TTL to be reaped.
         */
        suspend fun get(id: String, ownerKey: String, nowMs: Long): ChildSession? = mutex.withLock {
            reapInternal(nowMs)
            val session = store[id] ?: return@withLock null
            // An owner mismatch is indistinguishable from a missing session, so a caller cannot
            // probe for other owners' ids.
            if (session.ownerKey != ownerKey) return@withLock null
            session
        }

        /** Mark a still-stored session as used "now" (resets its idle clock). */
        suspend fun touch(session: ChildSession, nowMs: Long) = mutex.withLock {
            // The timestamp of a session already reaped or evicted is left alone, and the session
            // is not re-added.
            if (store.containsKey(session.id)) {
                session.lastUsedMs = nowMs
            }
        }

        /** Reap expired sessions outside the main run path. */
        suspend fun expireStale(nowMs: Long) = mutex.withLock { reapInternal(nowMs) }

        /** Number of sessions currently in the store. */
        suspend fun liveCount(): Int = mutex.withLock { store.size }

        // --- internal helpers (only ever called while [mutex] is held) -------

        private fun reapInternal(nowMs: Long) {
            val iterator = store.entries.iterator()
            while (iterator.hasNext()) {
                val session = iterator.next().value
                // The bounds are inclusive. With the 15 min idle TTL (900,000 ms), lastUsedMs=0 is
                // kept at now=900,000 and reaped at 900,001. Either bound alone is enough to reap.
                val idleOk = nowMs - session.lastUsedMs <= idleTtlMs
                val absoluteOk = nowMs - session.createdAtMs <= absoluteTtlMs
                if (!(idleOk && absoluteOk)) {
                    iterator.remove()
                }
            }
        }

        private fun enforceCapInternal() {
            val overflow = store.size - maxSessions
            if (overflow <= 0) return
            // sortedBy is stable, so among equal lastUsedMs the earliest inserted is evicted
            // first. With 50 allowed and 51 stored, one session is removed.
            store.values
                .sortedBy { it.lastUsedMs }
                .take(overflow)
                .forEach { store.remove(it.id) }
        }
    }

    /**
     * Tool-call surface used by the loop. A live child session holds one of
     * these so a continued run reuses the same filtered toolset as the
     * original run.
     */
    interface ToolSurface {
        fun definitions(): List<ToolDefinition>
        suspend fun call(name: String, args: JsonObject): String
    }

    /** [ToolSurface] built around one [ToolRegistry]. */
    private class RegistrySurface(private val registry: ToolRegistry) : ToolSurface {
        override fun definitions(): List<ToolDefinition> = registry.toolDefinitions()

        // Cancellation is rethrown; any other failure becomes an error result string.
        override suspend fun call(name: String, args: JsonObject): String {
            return try {
                registry.execute(name, args)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so that a cancelled run does not surface as an ordinary
                // tool error string.
                throw e
            } catch (e: Exception) {
                "Error: ${e.message ?: "tool failed"}"
            }
        }
    }

    /**
     * Run a sub-agent to completion and return the final assistant text verbatim.
     *
     * On cap-exhaust the returned string starts with `[truncated: ...]`.
     * Provider and tool failures end the loop and are reported in the result
     * for the parent to inspect.
     */
    suspend fun run(
        prompt: String,
        files: List<String> = emptyList(),
        maxToolCalls: Int = 20,
        maxTokens: Int = 50_000,
        parentModel: String? = null,
    ): String = runOrContinue(prompt, files, maxToolCalls, maxTokens, parentModel).finalText

    /**
     * Resumable entry point.
     *
     * - `sessionId == null` → **start a new** child session: build the filtered
     *   toolset + preload + system prompt, run the loop, and persist the child
     *   (surface, model, history, transcript, counters, caps, owner) under a
     *   freshly minted `sess_<hex>` id, returned in [TaskRunResult.sessionId].
     * - `sessionId != null` → **continue** that exact child: look it up by
     *   `(sessionId, ownerKey)`; a miss returns an error with a null id. On hit,
     *   append the new user message onto the child's OWN history, resume the
     *   loop with the existing toolCallCount (counters are per-task, NOT per
     *   call), re-persist, and return the SAME id.
     */
    suspend fun runOrContinue(
        prompt: String,
        files: List<String> = emptyList(),
        maxToolCalls: Int = 20,
        maxTokens: Int = 50_000,
        parentModel: String? = null,
        sessionId: String? = null,
        ownerKey: String = DEFAULT_OWNER_KEY,
    ): TaskRunResult {
        // Resolve the dispatcher on each run.
        val dispatcher = toolDispatcherProvider()
        // Read at the start of the run for reaping and lookup; storing and touching read the
        // clock again after the loop, so a long loop does not use up the idle window.
        val nowMs = nowMsProvider()
        // Reap idle/expired sessions on every access.
        childSessions.expireStale(nowMs)

        if (sessionId == null) {
            // ----------------------------------------------------------
            // Path 1 — start a new resumable child session.
            // ----------------------------------------------------------
            val preloadedContext = buildPreload(dispatcher, prompt, files)
            val taskLeaf = taskLeaf(dispatcher)
            val rawRegistry = buildToolRegistry(
                taskLeaf.registry,
                ExecutionContext(
                    surfaceId = ToolSurfaceId.TASK,
                    principal = Principal.localDesktop(ToolSurfaceId.TASK),
                    services = ExecutionServices(
                        hookRegistry = if (taskLeaf.firesHooksItself) null else hookRegistryProvider(),
                    ),
                ),
            )
            val registry = MetricsRecordingToolRegistry(
                rawRegistry,
                if (taskLeaf.firesHooksItself) null else metricsProvider(),
                nowMsProvider,
            )
            val surface = RegistrySurface(registry)
            val model = resolveModel(parentModel)
            val history = mutableListOf<ChatMessage>(
                ChatMessage.System(SYSTEM_PROMPT),
            )
            if (preloadedContext != null) {
                history.add(ChatMessage.System(preloadedContext))
            }
            history.add(ChatMessage.User(prompt))

            val transcript = mutableListOf(TranscriptEvent("user"))
            val outcome = executeLoop(
                surface = surface,
                model = model,
                history = history,
                transcript = transcript,
                startingToolCallCount = 0,
                maxToolCalls = maxToolCalls,
                maxTokens = maxTokens,
            )
            // The session is stored whatever the outcome, so a run that ended on a cap, a refusal
            // or a provider error still gets a resumable id.
            val newId = childSessions.create(
                surface = surface,
                model = model,
                history = history,
                transcript = transcript,
                toolCallCount = outcome.toolCallCount,
                maxToolCalls = maxToolCalls,
                maxTokens = maxTokens,
                ownerKey = ownerKey,
                nowMs = nowMsProvider(),
            )
            return TaskRunResult(finalText = outcome.finalText, sessionId = newId)
        }

        // ----------------------------------------------------------
        // Path 2 — continue an existing child session.
        // ----------------------------------------------------------
        val session = childSessions.get(sessionId, ownerKey, nowMs)
            ?: return TaskRunResult(
                finalText = "Error: sub-agent session '$sessionId' not found or expired. " +
                    "Start a new task without a session_id to spawn a fresh sub-agent.",
                sessionId = null,
            )

        // The child's surface is frozen, so the preload is appended as a system
        // note rather than re-filtering tools.
        val preloadedContext = buildPreload(dispatcher, prompt, files)
        val outcome = session.runLock.withLock {
            if (preloadedContext != null) {
                session.history.add(ChatMessage.System(preloadedContext))
            }
            session.history.add(ChatMessage.User(prompt))
            session.transcript.add(TranscriptEvent("user"))

            executeLoop(
                surface = session.surface,
                model = session.model,
                history = session.history,
                transcript = session.transcript,
                startingToolCallCount = session.toolCallCount,
                maxToolCalls = session.maxToolCalls,
                maxTokens = session.maxTokens,
            ).also { session.toolCallCount = it.toolCallCount }
        }
        // This is a no-op if the session was reaped or evicted while the loop ran; the same id is
        // still returned, and the next get for it misses.
        childSessions.touch(session, nowMsProvider())
        return TaskRunResult(finalText = outcome.finalText, sessionId = session.id)
    }

    /**
     * Runs a fresh sub-agent loop over a caller-built [registry] and returns the
     * raw [SubAgentStepOutcome] rather than just a string.
     */
    suspend fun runStep(
        prompt: String,
        registry: ToolRegistry,
        maxToolCalls: Int = 20,
        maxTokens: Int = 50_000,
        parentModel: String? = null,
    ): SubAgentStepOutcome {
        // Unlike runOrContinue, this has no preload and stores no session, so it cannot be
        // resumed.
        val model = resolveModel(parentModel)
        val history = mutableListOf<ChatMessage>(
            ChatMessage.System(SYSTEM_PROMPT),
            ChatMessage.User(prompt),
        )
        val transcript = mutableListOf(TranscriptEvent("user"))
        return executeLoop(
            surface = RegistrySurface(registry),
            model = model,
            history = history,
            transcript = transcript,
            startingToolCallCount = 0,
            maxToolCalls = maxToolCalls,
            maxTokens = maxTokens,
        )
    }

    private suspend fun resolveModel(parentModel: String?): String {
        // The model is resolved against the provider current at this moment; executeLoop reads the
        // provider again. A continued session sends its stored model to whichever provider is
        // current then.
        val provider = providerRegistry.currentProvider.value
        // A non-blank parent model wins. Otherwise the first listed model is used, or "default"
        // when the list is empty or listing fails.
        return if (!parentModel.isNullOrBlank()) {
            parentModel
        } else {
            try { provider?.listModels()?.firstOrNull()?.id ?: "default" }
            catch (e: kotlinx.coroutines.CancellationException) { throw e }
            catch (_: Exception) { "default" }
        }
    }

    /**
     * Core chat/tool/chat loop over a built [ToolSurface]. Works over CALLER-OWNED
     * [history]/[transcript] (mutated in place) so the same helper serves both a
     * fresh session and a continued one (where the caller appends the new user
     * message first). [startingToolCallCount] lets a continue resume the per-task
     * cap accounting rather than reset it.
     *
     * Cancellation is checked at the top of every turn (ending with a
     * `[sub-agent cancelled]` outcome) and before every tool call; cancellation
     * raised by the provider stream is rethrown.
     */
    private suspend fun executeLoop(
        surface: ToolSurface,
        model: String,
        history: MutableList<ChatMessage>,
        transcript: MutableList<TranscriptEvent>,
        startingToolCallCount: Int,
        maxToolCalls: Int,
        maxTokens: Int,
    ): SubAgentStepOutcome {
        val provider = providerRegistry.currentProvider.value
            ?: return SubAgentStepOutcome(
                "[sub-agent provider error: no AI provider is configured]",
                false,
                startingToolCallCount,
                0,
                transcript.toList(),
            )
        // Filtered here as well as in the registry, because runStep accepts a caller-built
        // registry; the chain tools are never advertised to the child, whatever surface is passed.
        val definitions = surface.definitions().filter { it.name !in CHAIN_TOOL_NAMES }

        // On a continue this is the stored per-task count, so a child that already hit the cap
        // truncates at its next tool call. A stored 21 with max 20 ends at 22 without running
        // anything.
        var toolCalls = startingToolCallCount
        var lastAssistantText = ""
        var finalText: String

        while (true) {
            // Cancellation checkpoint at the top of every turn, before any
            // provider work is issued.
            if (!currentCoroutineContext().isActive) {
                // Cancellation at a turn boundary returns normally with completed=false instead of
                // throwing. It returns the last non-blank assistant text if there is one.
                finalText = lastAssistantText.ifBlank { "[sub-agent cancelled]" }
                return SubAgentStepOutcome(
                    finalText,
                    false,
                    toolCalls,
                    TokenEstimator.estimateMessages(history, model),
                    transcript.toList(),
                )
            }

            // Estimated over the whole history, including the system prompt and preload, before
            // each provider call. If the preload alone exceeds maxTokens, the first turn returns
            // the bare truncation header, because no assistant text exists yet.
            val tokens = TokenEstimator.estimateMessages(history, model)
            if (tokens > maxTokens) {
                finalText = truncationMarker(
                    hitTokens = true,
                    hitToolCalls = false,
                    toolCalls = toolCalls,
                    tokens = tokens,
                    maxToolCalls = maxToolCalls,
                    maxTokens = maxTokens,
                    fallback = lastAssistantText,
                )
                return SubAgentStepOutcome(
                    finalText,
                    false,
                    toolCalls,
                    tokens,
                    transcript.toList(),
                )
            }

            var receivedText = ""
            var receivedToolCalls: List<ToolCallData>? = null
            var providerError: Exception? = null
            var refusal: ProviderRefusal? = null
            try {
                provider.chat(model = model, messages = history, tools = definitions).collect { delta ->
                    delta.content?.let { receivedText += it }
                    // Tool calls are replaced, not appended: the last delta that carries them
                    // wins. Text, by contrast, accumulates across deltas.
                    delta.toolCalls?.let { receivedToolCalls = it }
                    if (refusal == null) refusal = ProviderRefusals.classify(delta.finishReason, receivedText)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation propagates to the caller.
                throw e
            } catch (e: Exception) {
                providerError = e
            }
            // A provider error takes precedence over a refusal or tool calls streamed before the
            // failure; their partial output is dropped.
            if (providerError != null) {
                Logger.w("SubAgentRunner", "provider error: ${providerError.message}")
                finalText = "[sub-agent provider error: ${providerError.message ?: "unknown"}]"
                return SubAgentStepOutcome(
                    finalText,
                    false,
                    toolCalls,
                    TokenEstimator.estimateMessages(history, model),
                    transcript.toList(),
                )
            }

            // Typed refusal: terminate with a clear message rather than treating
            // empty content as done.
            refusal?.let { r ->
                Logger.w("SubAgentRunner", "provider refused (${r.finishReason}): ${r.label}")
                finalText = "[sub-agent refused: ${r.label}. ${r.providerText}]"
                return SubAgentStepOutcome(
                    finalText,
                    false,
                    toolCalls,
                    TokenEstimator.estimateMessages(history, model),
                    transcript.toList(),
                )
            }

            val calls = receivedToolCalls
            if (!calls.isNullOrEmpty()) {
                history.add(ChatMessage.Assistant(content = receivedText, toolCalls = calls))
                // Only non-blank text replaces the fallback, so a silent tool-call turn keeps the
                // earlier text.
                if (receivedText.isNotBlank()) lastAssistantText = receivedText

                for ((index, call) in calls.withIndex()) {
                    currentCoroutineContext().ensureActive()
                    // The counter is bumped before the cap check, so the call that crosses the cap
                    // is never run and is reported as used. With maxToolCalls=20, the 21st call
                    // ends the loop with "max_tool_calls=20 (used 21)". The crossing call and the
                    // remaining calls from the same assistant turn get an error Tool result.
                    toolCalls++
                    if (toolCalls > maxToolCalls) {
                        for (skipped in calls.drop(index)) {
                            history.add(ChatMessage.Tool(content = "Error: tool call limit reached; call not run.", toolCallId = skipped.id, toolName = skipped.function.name))
                        }
                        finalText = truncationMarker(
                            hitTokens = false,
                            hitToolCalls = true,
                            toolCalls = toolCalls,
                            tokens = TokenEstimator.estimateMessages(history, model),
                            maxToolCalls = maxToolCalls,
                            maxTokens = maxTokens,
                            fallback = lastAssistantText,
                        )
                        return SubAgentStepOutcome(
                            finalText,
                            false,
                            toolCalls,
                            TokenEstimator.estimateMessages(history, model),
                            transcript.toList(),
                        )
                    }
                    val toolName = call.function.name
                    val toolArgs = call.function.arguments
                    transcript.add(TranscriptEvent(role = "tool", toolName = toolName, argKeys = toolArgs.keys.sorted()))
                    // Still guarded per call, because a model can name a tool that was not
                    // advertised.
                    val result = if (toolName in CHAIN_TOOL_NAMES) {
                        "Error: sub-agents may not invoke the '$toolName' tool (no recursion)."
                    } else {
                        surface.call(toolName, toolArgs)
                    }
                    // Each result is bounded to 20,000 chars. A 25,000-char result keeps its first
                    // 20,000 and ends with "…[truncated: 5000 chars]".
                    history.add(ChatMessage.Tool(content = truncateToolResult(result), toolCallId = call.id, toolName = toolName))
                }
            } else {
                // If the final turn has no text, the last non-blank text from an earlier tool-call
                // turn is returned; otherwise the result is empty.
                finalText = receivedText.ifBlank { lastAssistantText.ifBlank { "" } }
                history.add(ChatMessage.Assistant(finalText))
                transcript.add(TranscriptEvent(role = "assistant"))
                return SubAgentStepOutcome(
                    finalText,
                    true,
                    toolCalls,
                    TokenEstimator.estimateMessages(history, model),
                    transcript.toList(),
                )
            }
        }
    }

    /**
     * Records metrics once per tool call around the built registry; when
     * [metrics] is null it simply delegates.
     */
    private class MetricsRecordingToolRegistry(
        private val delegate: ToolRegistry,
        private val metrics: McpMetrics?,
        private val nowMs: () -> Long,
    ) : ToolRegistry {
        override fun toolDefinitions() = delegate.toolDefinitions()
        override fun requiresApproval(toolName: String) = delegate.requiresApproval(toolName)
        override fun descriptor(toolName: String) = delegate.descriptor(toolName)
        override suspend fun execute(name: String, arguments: JsonObject): String {
            val m = metrics ?: return delegate.execute(name, arguments)
            val start = nowMs()
            val result = try {
                delegate.execute(name, arguments)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                val error = "Error: ${e.message ?: "tool failed"}"
                m.recordToolCall(toolName = name, durationMs = nowMs() - start, success = false, error = error, result = error)
                throw e
            }
            // Error detection is by prefix only. If the delegate throws, a failure is recorded and
            // the exception reaches RegistrySurface, which turns it into an error string.
            val isError = result.startsWith("Error:") || result.startsWith("Blocked by")
            m.recordToolCall(
                toolName = name,
                durationMs = nowMs() - start,
                success = !isError,
                error = if (isError) result else null,
                result = result,
            )
            return result
        }
    }

    private fun taskLeaf(dispatcher: ToolDispatcher): TaskLeaf {
        // A ToolDispatcherImpl exposes its typed registry view. Other dispatchers
        // are bridged through their public MCP protocol and fire hooks themselves.
        val typed = dispatcher as? ToolDispatcherImpl
        return if (typed != null) TaskLeaf(typed.toolRegistryView(), firesHooksItself = false)
        else TaskLeaf(DispatcherBridgeToolRegistry(dispatcher), firesHooksItself = true)
    }

    private class TaskLeaf(
        val registry: ToolRegistry,
        val firesHooksItself: Boolean,
    )

    /**
     * Pre-load referenced files (by path) and pull code context for the prompt
     * via the `seldaro_context` tool, joining them into a single
     * system-role message.
     */
    private suspend fun buildPreload(dispatcher: ToolDispatcher, prompt: String, files: List<String>): String? {
        val sections = mutableListOf<String>()

        var filesSection: String? = null
        if (files.isNotEmpty()) {
            val sb = StringBuilder("Files preloaded for this task:\n")
            for (path in files) {
                val content = try { loadFileViaTool(dispatcher, path) }
                catch (e: kotlinx.coroutines.CancellationException) { throw e }
                catch (e: Exception) { Logger.w("SubAgentRunner", "preload failed for '$path': ${e.message}"); null }
                if (content != null) sb.append("\n--- $path ---\n").append(content).append("\n")
            }
            // Set even when every file failed to load, so the preload can consist of the header
            // line alone.
            filesSection = sb.toString()
        }
        val codeSection = groundSubTask(dispatcher, prompt)

        /**
         * Code context comes before the file contents; when both are absent or blank, the function
         * returns null and no extra system message is added.
         */
        listOfNotNull(codeSection, filesSection)
            .joinToString("\n\n")
            .takeIf { it.isNotBlank() }
            ?.let { sections += it }

        return sections.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
    }

    private suspend fun loadFileViaTool(dispatcher: ToolDispatcher, path: String): String? {
        val result = dispatcher.callTool(
            "get_file",
            buildJsonObject { put("path", JsonPrimitive(path)) },
        )
        if (result.isError) return null
        // Blank content counts as not loaded, so that path is left out of the preload.
        return result.content.joinToString("\n") { it.text }.takeIf { it.isNotBlank() }
    }

    /**
     * Pull code grounding for a sub-task via the `seldaro_context` tool, so the
     * child starts with relevant context instead of re-discovering it via tool
     * calls. The directory is only forwarded when a project path is available.
     *
     * @return the rendered context as text, or null when blank/unavailable/error
     *   (a call failure must not block the sub-task).
     */
    private suspend fun groundSubTask(dispatcher: ToolDispatcher, description: String): String? {
        // This is checked on every call, so a dispatcher without the context tool skips grounding
        // without an error.
        if (dispatcher.listTools().none { it.name == "seldaro_context" }) return null
        val activeProjectPath = try { activeProjectPathProvider()?.trim()?.takeIf { it.isNotEmpty() } }
        catch (e: kotlinx.coroutines.CancellationException) { throw e }
        catch (_: Exception) { null }
        val result = try {
            dispatcher.callTool("seldaro_context", buildJsonObject {
                put("query", JsonPrimitive(description))
                put("include_diff", JsonPrimitive(false))
                if (activeProjectPath != null) put("directory", JsonPrimitive(activeProjectPath))
            })
        } catch (e: kotlinx.coroutines.CancellationException) { throw e }
        catch (_: Exception) { return null }
        if (result.isError) return null
        val text = result.content.joinToString("\n") { it.text }
        // A result starting with "No context found" is treated as no context, the same as blank or
        // error.
        return text.takeIf { it.isNotBlank() && !it.startsWith("No context found") }
    }

    /** Truncate a tool result to keep the loop budget bounded. */
    private fun truncateToolResult(result: String): String {
        if (result.length <= MAX_TOOL_RESULT_CHARS) return result
        return result.take(MAX_TOOL_RESULT_CHARS) +
            "\n…[truncated: ${result.length - MAX_TOOL_RESULT_CHARS} chars]"
    }

    private fun truncationMarker(
        hitTokens: Boolean, hitToolCalls: Boolean,
        toolCalls: Int, tokens: Int,
        maxToolCalls: Int, maxTokens: Int,
        fallback: String,
    ): String {
        val reason = buildString {
            if (hitToolCalls) append("max_tool_calls=$maxToolCalls (used $toolCalls)")
            if (hitToolCalls && hitTokens) append(" and ")
            if (hitTokens) append("max_tokens=$maxTokens (used $tokens)")
        }
        val header = "[truncated: hit $reason]"
        // An example result is "[truncated: hit max_tool_calls=20 (used 21)]", then a blank line
        // and the fallback text. The header appears alone when there is no fallback.
        return if (fallback.isBlank()) header else "$header\n\n$fallback"
    }

    private class DispatcherBridgeToolRegistry(private val dispatcher: ToolDispatcher) : ToolRegistry {
        override fun toolDefinitions() = dispatcher.listTools().map { ToolDefinition(it.name, it.description, it.inputSchema) }
        override suspend fun execute(name: String, arguments: JsonObject): String {
            val result = dispatcher.callTool(name, arguments)
            val text = result.content.joinToString("\n") { it.text }
            // Normalises error results to the "Error:" prefix, so the metrics prefix check and the
            // model see one error shape. Texts already starting with "Error:" or "Blocked by" pass
            // through unchanged.
            return if (result.isError && !text.startsWith("Error:") && !text.startsWith("Blocked by")) "Error: $text" else text
        }
        /**
         * Bridged tools never report approval as required.
         */
        override fun requiresApproval(toolName: String) = false
    }

    companion object {
        const val TASK_TOOL_NAME = "task"
        const val TASK_PLAN_TOOL_NAME = "task_plan"
        val CHAIN_TOOL_NAMES: Set<String> = setOf(TASK_TOOL_NAME, TASK_PLAN_TOOL_NAME)

        /** Default owner key; resumed sessions are namespaced by owner. */
        const val DEFAULT_OWNER_KEY = "local"

        /** Hard cap on simultaneously-live resumable sessions (LRU evicted). */
        const val MAX_LIVE_SESSIONS: Int = 50

        /** Idle TTL: a session unused for this long is reaped (15 min). */
        const val SESSION_IDLE_TTL_MS: Long = 15L * 60 * 1000

        /** Absolute TTL: a session older than this is reaped (1 h). */
        const val SESSION_ABSOLUTE_TTL_MS: Long = 60L * 60 * 1000

        private const val SYSTEM_PROMPT = """You are a focused sub-agent spawned to complete a single, well-scoped task.
You have the same tool catalogue as your parent agent EXCEPT the 'task' and
'task_plan' tools (no recursion). Be terse. Use tools to gather what you
need, then produce ONE final answer summarizing what you found or did. Do
not chat — the parent agent will receive your final assistant message
verbatim as the tool result."""

        private const val MAX_TOOL_RESULT_CHARS = 20_000
    }

    /** Resumable child-session store, TTL/LRU-bounded and thread-safe. */
    private val childSessions: ChildSessionStore =
        ChildSessionStore(maxLiveSessions, sessionIdleTtlMs, sessionAbsoluteTtlMs)
}
