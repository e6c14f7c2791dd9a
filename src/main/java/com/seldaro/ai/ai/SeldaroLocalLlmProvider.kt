package com.seldaro.ai.ai

import kotlin.jvm.internal.Ref
import com.seldaro.ai.training.remote.RemoteChatRequest
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.fileSize
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.ModelStatus
import com.seldaro.ai.llama.ChatParams
import com.seldaro.ai.llama.GenerationParams
import com.seldaro.ai.llama.LlamaConfig
import com.seldaro.ai.llama.LlamaEngine
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.TrainingTargetsStore
import com.seldaro.ai.training.remote.RemoteChatClient
import com.seldaro.ai.training.remote.RemoteModel
import java.util.concurrent.CancellationException
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.training.PromptMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Seldaro Local — a chat backend that runs an LLM on the device via llama.cpp.
 *
 * Where models come from depends on the engine ([LlamaEngine.requiresLocalFile]) and which
 * collaborators were wired:
 *
 *  * **Registry path**: an installed-model [LocalModelRegistry] plus the [InferenceRouter]. Rows
 *    come from the registry's available chat models and loads are owned by the router. No file
 *    path enters this class.
 *  * **Legacy path** (no registry): the curated [LocalModelCatalog] directly, resolving local
 *    files through [LocalModelManager] for the native engine or a bare first download URL for the
 *    streaming engine.
 *
 * It also accepts `@`-prefixed ids and routes them to a paired remote target (see
 * [RemoteModelRef]) through the chat client the host supplies.
 *
 * Tool calling is emulated: tools are described in the system prompt and tool-call blocks in the
 * model's output are parsed back into [ToolCallData] for the terminal chunk.
 *
 * Requires no API key; [isAvailable] is true when the embedded engine is supported, a registry
 * is wired, or a remote target is configured.
 */
class SeldaroLocalLlmProvider(
    private val engine: LlamaEngine,
    private val localModelManager: LocalModelManager,
    /**
     * The installed-model registry. Optional; when present together with [router] it drives the
     * registry code path.
     */
    private val registry: LocalModelRegistry? = null,
    /** The model router owning the native engine over this on-device backend (see [registry]). */
    private val router: InferenceRouter? = null,
    /**
     * The remote-target store, for `@`-prefixed ids. Optional like [registry]; wired
     * together with [remoteChat] or remote targets stay invisible.
     */
    private val targets: TrainingTargetsStore? = null,
    /** The transport dial for resolved remote targets; see [targets]. */
    private val remoteChat: ((TrainingTarget) -> RemoteChatClient)? = null,
    /** How long to wait for ONE remote target's model list. */
    private val remoteListTimeoutMillis: Long = REMOTE_LIST_TIMEOUT_MILLIS,
    /** How long a target's model list is trusted before it is re-asked. */
    private val remoteListCacheMillis: Long = REMOTE_LIST_CACHE_MILLIS
) : AIProvider {

    override val name = "Seldaro Local"
    override val identifier = "seldaro-local"
    override val requiresApiKey = false
    override val requiresSubscription = false

    private val registryPath: RegistryPath? =
        if (registry != null && router != null) RegistryPath(registry, router) else null

    private val remotePath: RemotePath? =
        if (targets != null && remoteChat != null) RemotePath(targets, remoteChat) else null

    private val _remoteTargetStatus = MutableStateFlow<List<RemoteTargetStatus>>(emptyList())

    /**
     * The most recent per-target listing outcomes, for the CHAT panel to render.
     *
     * Reset on EVERY listing sweep, including sweeps that see no remote targets: a
     * widget bound to this flow must not keep showing a section for targets this
     * provider stopped serving.
     */
    val remoteTargetStatus: StateFlow<List<RemoteTargetStatus>> =
        _remoteTargetStatus.asStateFlow()

    /**
     * Guards remoteCache, a plain HashMap that concurrent listTarget calls read and write.
     */
    private val remoteCacheLock = Mutex()

    private val remoteCache = HashMap<String, CachedListing>()

    /**
     * Each optional pair is all-or-nothing. A half-wired pair is only logged, and that feature
     * stays off.
     */
    init {
        // A half-wired seam is a host bug that should not be silent: the registry path needs a
        // router to load anything, and the remote path needs a client factory to dial.
        if ((registry == null) != (router == null)) {
            Logger.w(
                TAG,
                "registry and router are wired together or not at all; with only one of them the " +
                    "provider stays on the legacy catalogue path",
            )
        }
        if ((targets == null) != (remoteChat == null)) {
            Logger.w(
                TAG,
                "remote targets need both the targets store and a chat client factory; " +
                    "remote chat is off",
            )
        }
    }

    override fun countTokensEstimate(messages: List<ChatMessage>): Int =
        super.countTokensEstimate(messages)

    /**
     * Any one source suffices. The remote check reads the current target list without contacting
     * any target.
     */
    override suspend fun isAvailable(): Boolean =
        engine.isSupported || registryPath != null || hasRemoteTargets()

    /** True when at least one remote target is configured. A snapshot, not a fetch. */
    private fun hasRemoteTargets(): Boolean = remotePath?.targets?.targets?.value?.isNotEmpty() == true

    override suspend fun listModels(): List<AIModel> {
        val registryPath = this.registryPath
        val local: List<AIModel> = if (registryPath != null) {
            registryChatRows(registryPath.registry, refresh = true)
                .map { chatModel(it.id, it.displayName, it.contextWindow, it.supportsTools) }
        } else {
            availableChatModels().map { (entry, _) ->
                chatModel(
                    entry.id,
                    entry.displayName,
                    entry.capabilities.contextWindowTokens,
                    entry.capabilities.toolUse,
                )
            }
        }
        // Without a remote path only local rows are returned, and remoteTargetStatus is left
        // untouched.
        val remotePath = this.remotePath ?: return local
        return local + remoteChatRows(remotePath).map {
            chatModel(it.id, it.displayName, it.contextWindow, it.supportsTools)
        }
    }

    /** Nothing to validate — Seldaro Local never sends a credential. */
    override suspend fun validateApiKey(apiKey: String): ValidationResult =
        if (isAvailable()) {
            ValidationResult.Success
        } else {
            ValidationResult.Failure("Install a chat model from Local Models first.", false)
        }

    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
    ): Flow<ChatChunk> = chat(model, messages, tools, maxTokens = null)

    /**
     * Generates a completion, honouring a per-call [maxTokens] cap when the caller sets one.
     * `@`-prefixed ids go to a remote target; on the legacy path a null cap falls back to
     * [LEGACY_MAX_TOKENS].
     */
    fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        maxTokens: Int?,
    ): Flow<ChatChunk> {
        // This check throws at call time, before any flow exists. A zero or negative cap never
        // reaches an engine.
        require(maxTokens == null || maxTokens > 0) { "maxTokens must be positive (got $maxTokens)" }
        val remotePath = this.remotePath
        // The "@" prefix is honoured only when the remote path is wired. Otherwise such an id
        // falls through to the local paths and is reported as not available.
        if (remotePath != null && model.startsWith(REMOTE_ID_PREFIX)) {
            return remoteChatFlow(remotePath, model, messages, tools, maxTokens)
        }
        val registryPath = this.registryPath
        if (registryPath == null) {
            // A registry without a router, or the reverse, also lands here (see init).
            return legacyChat(model, messages, tools, maxTokens)
        }
        return registryChat(registryPath, model, messages, tools, maxTokens)
    }

    /** The chat path with no installed registry — a native bundled path or the streaming engine. */
    private fun legacyChat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        maxTokens: Int?,
    ): Flow<ChatChunk> = flow {
        if (!engine.isSupported) {
            emit(errorChunk("Embedded llama.cpp isn't supported on this platform."))
            return@flow
        }

        val available = availableChatModels()
        val modelFile = available.firstOrNull { it.first.id == model }
        if (modelFile == null) {
            // An empty list still yields readable text: "(none)".
            val installed = available.joinToString(", ") { it.first.displayName }.ifBlank { "(none)" }
            // Tailor the remediation to the engine: the native path has a Local Models screen to
            // install from, the in-browser engine points the user at a hosted model instead.
            val remedy = if (engine.requiresLocalFile) {
                "Open Local Models → Install"
            } else {
                "In-browser local models aren't available on this device. Add a hosted model API key " +
                    "in Settings (Claude / OpenAI / Gemini), or use the Seldaro AI desktop app to run " +
                    "models locally"
            }
            emit(errorChunk("Model '$model' isn't available. $remedy. Available chat models: $installed."))
            return@flow
        }
        val (entry, path) = modelFile

        // Load the model if it isn't the one currently resident. A failed load surfaces as a chat
        // error instead of an exception.
        if (engine.loadedModelId.value != entry.id) {
            try {
                engine.load(
                    entry.id,
                    path,
                    // Context window bounded to the model's own limit but capped for memory.
                    LlamaConfig(entry.capabilities.contextWindowTokens.coerceAtMost(8192), -1),
                )
            } catch (t: Throwable) {
                val msg = t.message ?: t::class.simpleName
                val why = if (engine.requiresLocalFile) {
                    "Couldn't load ${entry.displayName} — the model file looks incomplete or corrupt. " +
                        "Delete and reinstall it in Local Models. [$msg]"
                } else {
                    "Couldn't load ${entry.displayName} in the browser (out of memory). This device " +
                        "can't run this model locally — switch to a hosted model (add a Claude / OpenAI / " +
                        "Gemini API key in Settings) or use the Seldaro AI desktop app for local inference. " +
                        "[$msg]"
                }
                Logger.w(TAG, "load failed for ${entry.id}: $msg")
                emit(errorChunk(why))
                return@flow
            }
        }

        val prompt = renderChatPrompt(entry.family, withTools(messages, tools))
        try {
            val raw = StringBuilder()
            engine.generate(
                prompt,
                GenerationParams(
                    maxTokens = maxTokens ?: LEGACY_MAX_TOKENS,
                    // The chat template's stop strings catch a model that emits the next role-prefix.
                    stopSequences = stopSequencesFor(entry.family),
                ),
            ).collect { token ->
                raw.append(token.text)
                if (token.done) {
                    // The legacy path puts the last token's text in the final chunk itself, unlike
                    // the registry and remote paths, which close with an empty chunk.
                    val calls = if (tools.isNotEmpty()) parseToolCalls(raw.toString()) else emptyList()
                    emit(
                        ChatChunk(
                            token.text,
                            if (calls.isEmpty()) null else calls,
                            true,
                            if (calls.isEmpty()) STOP else "tool_calls",
                        )
                    )
                } else {
                    emit(ChatChunk(content = token.text))
                }
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Logger.e(TAG, "generate failed for ${entry.id}", t)
            emit(errorChunk("Generation failed: ${t.message ?: t::class.simpleName}"))
        }
    }

    /**
     * The chat models of the legacy path, each with the location the engine loads it from: the
     * first download URL for the streaming engine, the installed file for the native one.
     */
    private suspend fun availableChatModels(): List<Pair<ModelCatalogEntry, String>> {
        val chatEntries = LocalModelCatalog.all.filter { it.task == ModelTask.CHAT }
        if (!engine.requiresLocalFile) {
            // The streaming engine loads from a URL. Entries over STREAMING_MODEL_MAX_BYTES, or
            // with no download URL, are never offered.
            return chatEntries
                .filter { it.sizeBytes <= STREAMING_MODEL_MAX_BYTES }
                .mapNotNull { entry -> entry.downloadUrls.firstOrNull()?.let { entry to it } }
        }
        // The native engine needs installed files. Without local model storage the legacy list is
        // empty.
        if (!localModelManager.isSupported) return emptyList()
        val installed = localModelManager.installedModels()
        return chatEntries.mapNotNull { entry ->
            val file = installed.firstOrNull { it.id == entry.id }?.modelFile()
            // A file well short of the catalogue size is a partial download.
            if (file != null && (entry.sizeBytes <= 0L || fileSize(file) >= entry.sizeBytes * 9L / 10L)) {
                entry to file
            } else {
                null
            }
        }
    }

    /**
     * The chooser's source list: the available chat models, each mapped to a catalogue entry
     * when one matches its id, catalogue-free when not. A [refresh] re-reads the disk first.
     */
    private suspend fun registryChatRows(
        registry: LocalModelRegistry,
        refresh: Boolean,
    ): List<LocalChatRow> {
        if (refresh) {
            // Cancellation is rethrown before the broad catch, so cancelling the collecting
            // coroutine is never logged and swallowed as a disk error. A failed refresh still
            // lists what the registry already holds.
            try { registry.refresh() } catch (t: CancellationException) { throw t } catch (t: Exception) {
                Logger.w(TAG, "the local model registry could not re-read the disk: ${t.message}", t)
            }
        }
        // A failed listing reads as no local models, so the chooser still shows remote rows.
        val records = try { registry.chatModels() } catch (t: CancellationException) { throw t } catch (t: Exception) {
            Logger.w(TAG, "the local model registry could not list chat models: ${t.message}", t)
            return emptyList()
        }
        val rows = records
            .filter { it.status == ModelStatus.AVAILABLE }
            .distinctBy { it.id }
            // The catalogue contributes the presentation strings when it knows the id.
            .map { LocalChatRow(record = it, catalog = LocalModelCatalog.findById(it.id)) }

        // Catalogue rows first in curated order, then the rest as the registry lists them.
        val rank = LocalModelCatalog.all.withIndex().associate { (i, entry) -> entry.id to i }
        val (catalogued, others) = rows.partition { it.catalog != null }
        // sortedBy is stable. Catalogued rows take the curated order, a catalogued id missing from
        // the ranking sorts after the ranked ones, and uncatalogued rows keep registry order at
        // the end.
        return catalogued.sortedBy { rank[it.id] ?: Int.MAX_VALUE } + others
    }

    /** Looks [id] up in the registry; a failed lookup is logged and reads as null. */
    private suspend fun recordOrNull(registry: LocalModelRegistry, id: String): LocalModelRecord? =
        try { registry.get(id) } catch (t: CancellationException) { throw t } catch (t: Exception) {
            Logger.w(TAG, "registry lookup of $id failed: ${t.message}", t)
            null
        }

    /** The registry chat path. Never resolves a file path: the router owns loads. */
    private fun registryChat(
        path: RegistryPath,
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        maxTokens: Int?,
    ): Flow<ChatChunk> = flow {
        // Resolve the request against the list the chooser offers without re-reading the disk;
        // on a miss, ask the registry for the record directly.
        val rows = registryChatRows(path.registry, refresh = false)
        var row = rows.firstOrNull { it.id == model }

        // Not offered. A record that exists gets a specific reason instead of "isn't available".
        if (row == null) {
            val record = recordOrNull(path.registry, model)
            if (record == null) {
                emit(errorChunk(notAvailableText(model, rows)))
                return@flow
            }
            // The record may carry a different id than the requested string, so the offered rows
            // are searched again by the record's id. A record that is available and runnable but
            // was not offered is a non-chat model. Any other record falls through so the router
            // reports its own reason.
            row = rows.firstOrNull { it.id == record.id }
            if (row == null) {
                row = LocalChatRow(record = record, catalog = LocalModelCatalog.findById(record.id))
                if (record.status == ModelStatus.AVAILABLE && record.isRunnableGguf) {
                    emit(errorChunk(notChatText(row.displayName, record)))
                    return@flow
                }
            }
        }

        // Loading belongs to the router. A ModelLoadException carries its own code and hint. Any
        // other throwable is reported under MODEL_LOAD_FAILED.
        val engine = try {
            path.router.engineFor(row.id)
        } catch (t: CancellationException) {
            throw t
        } catch (t: ModelLoadException) {
            Logger.w(TAG, "load refused for ${row.id}: ${t.code}: ${t.message}")
            emit(errorChunk(classifiedText("Couldn't load ${row.displayName}", t.code, t.message, t.hint)))
            return@flow
        } catch (t: Throwable) {
            Logger.w(TAG, "load failed for ${row.id}: ${t.message}", t)
            emit(errorChunk(classifiedText("Couldn't load ${row.displayName}", MODEL_LOAD_FAILED, t.message ?: t::class.simpleName, null)))
            return@flow
        }

        val raw = StringBuilder()
        var failure: Throwable? = null
        engine
            .chat(withTools(messages, tools), ChatParams(maxTokens = maxTokens))
            .catch { t -> failure = t }
            .collect { token ->
                raw.append(token)
                emit(ChatChunk(content = token))
            }
        val thrown = failure
        if (thrown == null) {
            // The registry path streams all text first and then closes with an empty-content
            // chunk. Tool calls are parsed from the whole accumulated text.
            emit(terminalChunk(raw.toString(), tools, STOP))
        } else {
            // Generation that started and then died is not an engine that refused to load:
            // say what happened.
            Logger.w(TAG, "generation failed for ${row.id}: ${thrown.message}", thrown)
            emit(errorChunk(generationFailureText(row.displayName, thrown)))
        }
    }

    private fun notAvailableText(model: String, rows: List<LocalChatRow>): String {
        val installed = rows.joinToString(", ") { it.displayName }.ifBlank { "(none)" }
        return "Model '$model' isn't available. Open Local Models → Install or Import a model. " +
            "Available chat models: $installed."
    }

    private fun notChatText(displayName: String, record: LocalModelRecord): String {
        val task = record.task
        val why = if (task != null) {
            "It is registered with the '$task' task"
        } else {
            "It carries no chat template and was not registered as a chat model"
        }
        return classifiedText(
            "$displayName isn't a chat model",
            "not_chat_loadable",
            why,
            "Pick a chat model, or import the file again with the chat task.",
        )
    }

    /** Chat against the remote target an `@`-prefixed id names. */
    private fun remoteChatFlow(
        path: RemotePath,
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        maxTokens: Int?,
    ): Flow<ChatChunk> = flow {
        val ref = RemoteModelRef.parse(model)
        // Targets are matched by name only. The first configured target with that name is used.
        val target = ref?.let { r -> path.targets.targets.value.firstOrNull { it.name == r.target } }
        if (ref == null || target == null) {
            emit(errorChunk("Model '$model' has no configured remote target."))
            return@flow
        }
        val raw = StringBuilder()
        val finish = Ref.ObjectRef<String?>()
        try {
            path.clientFor(target)
                .chat(RemoteChatRequest(ref.modelId, remotePromptMessages(withTools(messages, tools)), maxTokens))
                .collect(RemoteChatEventCollector(target, ref, raw, this, finish))
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            emit(errorChunk(remoteFailureText("Couldn't reach ${target.name}", t)))
            return@flow
        }
        emit(terminalChunk(raw.toString(), tools, finish.element ?: STOP))
    }

    /**
     * Every remote target's chat models, asked in parallel. A target that does not answer
     * contributes nothing and shows up in [remoteTargetStatus] instead.
     */
    private suspend fun remoteChatRows(path: RemotePath): List<RemoteChatRow> {
        val targets = path.targets.targets.value
        val listings = coroutineScope {
            // All targets are asked at once. awaitAll keeps the input order, so statuses and rows
            // follow the store's target order. fetchTarget turns every non-cancellation failure
            // into a down listing, so one bad target cannot cancel the others.
            targets.map { target -> async { listTarget(path, target) } }.awaitAll()
        }
        // The status flow is replaced on every sweep, even with an empty list, so a removed
        // target's section disappears.
        _remoteTargetStatus.value = listings.map { it.status }
        return listings.flatMap { it.rows }
    }

    /** A fresh listing or the reason there is none, memoised for [remoteListCacheMillis]. */
    private suspend fun listTarget(path: RemotePath, target: TrainingTarget): TargetListing {
        // The cache key joins name and endpoint with a newline. A target that is renamed or
        // pointed at a new endpoint gets a fresh listing instead of reusing the old one.
        val key = "${target.name}\n${target.endpoint}"
        val cached = remoteCacheLock.withLock {
            // Age is read from a monotonic mark, so wall-clock changes never stretch or shorten
            // the cache. An entry exactly remoteListCacheMillis old is already stale.
            remoteCache[key]?.takeIf { it.at.elapsedNow().inWholeMilliseconds < remoteListCacheMillis }
        }
        if (cached != null) return cached.listing

        // The fetch runs outside the lock. Parallel sweeps of different targets do not wait on
        // each other, and only the short cache reads and writes are serialised.
        val listing = fetchTarget(path, target)
        remoteCacheLock.withLock {
            // Forget targets that were removed meanwhile, and only cache one still configured.
            val live = path.targets.targets.value.mapTo(HashSet()) { "${it.name}\n${it.endpoint}" }
            // The lock is taken again to prune entries whose target is no longer configured. A
            // target removed while its fetch was in flight is not written back.
            remoteCache.keys.retainAll(live)
            if (key in live) {
                remoteCache[key] = CachedListing(TimeSource.Monotonic.markNow(), listing)
            }
        }
        return listing
    }

    /** The listing attempt of one target, bounded by [remoteListTimeoutMillis]. */
    private suspend fun fetchTarget(path: RemotePath, target: TrainingTarget): TargetListing {
        val models = try {
            // A timeout yields null and becomes a remote_unreachable listing. It is not thrown.
            withTimeoutOrNull(remoteListTimeoutMillis) { path.clientFor(target).models() }
                ?: return downTarget(
                    target,
                    "remote_unreachable",
                    "${target.endpoint} did not answer /v1/models within ${remoteListTimeoutMillis}ms.",
                    FailureCodes.remedy("remote_unreachable"),
                )
        } catch (t: CancellationException) {
            throw t
        } catch (t: TrainingException) {
            // A TrainingException keeps its own code and hint. The message falls back to the code
            // when absent.
            return downTarget(target, t.code, t.message ?: t.code, t.hint)
        } catch (t: Exception) {
            return downTarget(
                target,
                "remote_unreachable",
                "${target.endpoint} is not reachable (${t.message ?: t::class.simpleName}).",
                FailureCodes.remedy("remote_unreachable"),
            )
        }
        val rows = models
            .filter { it.isChatServable() }
            .distinctBy { it.id }
            .map { RemoteChatRow(target, it) }
        return TargetListing(rows, RemoteTargetStatus(target.name, target.endpoint, rows.map { it.id }))
    }

    private fun downTarget(target: TrainingTarget, code: String, reason: String, hint: String?): TargetListing {
        Logger.w(TAG, "remote target ${target.name} lists no models: $code: $reason")
        return TargetListing(
            emptyList(),
            RemoteTargetStatus(
                target.name,
                target.endpoint,
                emptyList(),
                code,
                reason,
                hint ?: FailureCodes.ALL[code]?.remedy,
            ),
        )
    }

    private fun withTools(messages: List<ChatMessage>, tools: List<ToolDefinition>): List<ChatMessage> =
        if (tools.isNotEmpty()) injectToolsIntoSystemMessage(messages, tools) else messages

    /** The closing chunk; tool calls parsed from [fullText] replace [finishReason] when present. */
    private fun terminalChunk(fullText: String, tools: List<ToolDefinition>, finishReason: String): ChatChunk {
        val calls = if (tools.isNotEmpty()) parseToolCalls(fullText) else emptyList()
        return ChatChunk(
            "",
            if (calls.isEmpty()) null else calls,
            true,
            if (calls.isNotEmpty()) "tool_calls" else finishReason,
        )
    }

    private fun generationFailureText(displayName: String, error: Throwable): String {
        if (error is ModelLoadException) {
            return classifiedText("$displayName stopped answering", error.code, error.message, error.hint)
        }
        return "Generation failed: ${error.message ?: error::class.simpleName}"
    }

    private fun remoteFailureText(what: String, error: Throwable): String = when (error) {
        is TrainingException -> classifiedText(what, error.code, error.message, error.hint)
        is ModelLoadException -> classifiedText(what, error.code, error.message, error.hint)
        else -> classifiedText(what, "remote_unreachable", error.message ?: error::class.simpleName, null)
    }

    private fun chatModel(id: String, displayName: String, contextWindow: Int, supportsTools: Boolean): AIModel =
        AIModel(
            id,
            displayName,
            "seldaro-local",
            contextWindow,
            displayName,
            supportsTools,
            ModelCapabilities(
                contextWindow,
                supportsTools,
                false,
                true,
                true,
                inputPricePerMToken = 0.0,
                outputPricePerMToken = 0.0,
            ),
        )

    /**
     * Errors arrive as an ordinary final chunk with finishReason "error". Collectors see no
     * exception.
     */
    private fun errorChunk(message: String): ChatChunk =
        ChatChunk(content = message, done = true, finishReason = "error")

    /**
     * Pairs a listing with the monotonic mark of when it was fetched, for the freshness check in
     * listTarget.
     */
    private class CachedListing(val at: TimeMark, val listing: TargetListing)

    private companion object {
        const val TAG = "SeldaroLocalLlmProvider"
        const val LEGACY_MAX_TOKENS = 1024
        const val MODEL_LOAD_FAILED = "model_load_failed"
        const val REMOTE_ID_PREFIX = "@"
        const val REMOTE_LIST_CACHE_MILLIS = 15_000L
        const val REMOTE_LIST_TIMEOUT_MILLIS = 5_000L
        const val STOP = "stop"
        const val STREAMING_MODEL_MAX_BYTES = 1_500_000_000L
    }

    /** A registry record with the catalogue entry of the same id, when there is one. */
    private class LocalChatRow(val record: LocalModelRecord, val catalog: ModelCatalogEntry?) {
        val id: String get() = record.id

        /**
         * Catalogue strings win over the registry's own display name.
         */
        val displayName: String get() = catalog?.displayName ?: record.displayName

        /**
         * The catalogue context window wins. Otherwise it is derived from the record's ctxLen.
         */
        val contextWindow: Int
            get() = catalog?.capabilities?.contextWindowTokens ?: contextTokens(record.ctxLen)

        val supportsTools: Boolean get() = catalog?.capabilities?.toolUse ?: false
    }

    private class RegistryPath(val registry: LocalModelRegistry, val router: InferenceRouter)

    private class RemoteChatRow(target: TrainingTarget, model: RemoteModel) {
        private val catalog: ModelCatalogEntry? = LocalModelCatalog.findById(model.id)

        /**
         * The id is built by RemoteModelRef, the same format that chat parses back to pick the
         * target and model.
         */
        val id: String = RemoteModelRef(target.name, model.id).id

        val displayName: String =
            (catalog?.displayName ?: model.name ?: model.id) + " (@${target.name})"

        val contextWindow: Int =
            catalog?.capabilities?.contextWindowTokens ?: contextTokens(model.ctx)

        val supportsTools: Boolean = catalog?.capabilities?.toolUse ?: false
    }

    private class RemotePath(
        val targets: TrainingTargetsStore,
        val clientFor: (TrainingTarget) -> RemoteChatClient,
    )

    private class TargetListing(val rows: List<RemoteChatRow>, val status: RemoteTargetStatus)
}

private const val TAG = "SeldaroLocalLlmProvider"

private const val PROVIDER_ID = "seldaro-local"

/** Context size used when a model does not report a usable one. */
private const val FALLBACK_CONTEXT_TOKENS = 4096

/** Model context length clamped to Int, or the fallback when unknown or non-positive. */
internal fun contextTokens(ctxLen: Long?): Int =
    ctxLen?.takeIf { it > 0 }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: FALLBACK_CONTEXT_TOKENS

/**
 * A registry model can serve chat when it has a real id (not an `@` alias),
 * is available (or reports no status) and is a full model or GGUF adapter
 * (or reports no kind).
 */
internal fun RemoteModel.isChatServable(): Boolean =
    id.isNotBlank() &&
        !id.startsWith("@") &&
        (status == null || status == ModelStatus.AVAILABLE.wire) &&
        (kind == null || kind == ModelKind.MODEL.wire || kind == ModelKind.ADAPTER_GGUF.wire)

/**
 * Builds "what [code]: message. hint". The hint falls back to the failure
 * code's remedy and is skipped when it repeats the message.
 */
fun classifiedText(what: String, code: String, message: String?, hint: String?): String {
    val builder = StringBuilder()
    builder.append(what).append(" [").append(code).append("]")
    val text = message?.trim() ?: ""
    if (text.isNotEmpty()) {
        builder.append(": ").append(text)
        // Sentence punctuation already present is kept, so "Disk full!" does not become "Disk
        // full!.".
        if (text.last() !in ".!?") {
            builder.append('.')
        }
    } else {
        builder.append('.')
    }
    // An explicit hint wins over the registry remedy. A non-null hint that trims to empty
    // suppresses the fallback as well.
    val remedy = (hint ?: FailureCodes.ALL[code]?.remedy)?.trim()
    // Compared against the trimmed message before its added period, so a hint identical to the
    // message is not printed twice.
    if (!remedy.isNullOrEmpty() && remedy != text) {
        builder.append(' ').append(remedy)
    }
    return builder.toString()
}

/**
 * Converts chat messages into remote prompt turns: all non-blank system
 * messages merge into one leading system turn, tool results become user
 * turns, and consecutive turns of the same role are merged.
 */
fun remotePromptMessages(messages: List<ChatMessage>): List<PromptMessage> {
    // System messages are collected from any position, so one appearing mid-conversation is moved
    // into the leading system turn.
    val system = messages
        .filterIsInstance<ChatMessage.System>()
        .map { it.content }
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
    val turns = mutableListOf<PromptMessage>()
    for (message in messages) {
        val turn = when (message) {
            is ChatMessage.System -> null
            is ChatMessage.User -> PromptMessage("user", message.content)
            is ChatMessage.Assistant -> PromptMessage("assistant", assistantText(message))
            is ChatMessage.Tool -> PromptMessage("user", "<tool_response>\n${message.content}\n</tool_response>")
        } ?: continue
        val previous = turns.lastOrNull()
        // Same-role neighbours merge, so a User followed by a Tool result becomes one user turn
        // joined by a blank line.
        if (previous != null && previous.role == turn.role) {
            turns[turns.lastIndex] = previous.copy(content = joinTurns(previous.content, turn.content))
            continue
        }
        turns.add(turn)
    }
    // When every system message is blank, no system turn is emitted at all.
    if (system.isEmpty()) return turns
    return listOf(PromptMessage("system", system)) + turns
}

/** Assistant content with any tool calls appended as `<tool_call>` JSON blocks. */
private fun assistantText(message: ChatMessage.Assistant): String {
    val toolCalls = message.toolCalls ?: emptyList()
    if (toolCalls.isEmpty()) return message.content
    val calls = toolCalls.joinToString("\n") { call ->
        val payload = buildJsonObject {
            put("name", call.function.name)
            put("arguments", call.function.arguments)
        }
        "<tool_call>\n$payload\n</tool_call>"
    }
    // Blank assistant text is dropped, so the turn holds only the tool-call blocks.
    if (message.content.isBlank()) return calls
    return joinTurns(message.content, calls)
}

/**
 * Checks emptiness, not blankness, so whitespace-only content still gets the blank-line separator.
 */
private fun joinTurns(first: String, second: String): String {
    if (first.isEmpty()) return second
    if (second.isEmpty()) return first
    return first + "\n\n" + second
}

/**
 * Renders messages as a ChatML prompt ending with an open assistant turn.
 * Every family currently uses the same template.
 */
fun renderChatPrompt(family: String, messages: List<ChatMessage>): String {
    val builder = StringBuilder()
    for (message in messages) {
        when (message) {
            is ChatMessage.System ->
                builder.append("<|im_start|>system\n").append(message.content).append("<|im_end|>\n")
            is ChatMessage.User ->
                builder.append("<|im_start|>user\n").append(message.content).append("<|im_end|>\n")
            is ChatMessage.Assistant ->
                builder.append("<|im_start|>assistant\n").append(message.content).append("<|im_end|>\n")
            is ChatMessage.Tool ->
                builder.append("<|im_start|>system\n[tool ${message.toolName ?: ""}]\n")
                    .append(message.content)
                    .append("<|im_end|>\n")
        }
    }
    // Ends with an unclosed assistant turn so the model's completion continues as the assistant.
    return builder.append("<|im_start|>assistant\n").toString()
}

/** Extra stop strings for families that use ChatML delimiters. */
fun stopSequencesFor(family: String): List<String> {
    // Only these two families get the ChatML delimiters as stop strings. Every other family gets
    // an empty list.
    if (family != "qwen2.5-coder" && family != "smollm2") return emptyList()
    return listOf("<|im_end|>", "<|im_start|>")
}

/**
 * Appends the tool definitions block to the first system message, or adds
 * a default system message carrying it when there is none.
 */
fun injectToolsIntoSystemMessage(messages: List<ChatMessage>, tools: List<ToolDefinition>): List<ChatMessage> {
    val toolBlock = "\n\n# Tools\n\nYou may call one or more functions to assist with the user query.\n\n" +
        "Function signatures, in <tools></tools> XML tags:\n<tools>\n" +
        tools.joinToString("\n") { tool ->
            buildJsonObject {
                put("type", "function")
                putJsonObject("function") {
                    put("name", tool.name)
                    put("description", tool.description)
                    put("parameters", tool.parameters)
                }
            }.toString()
        } +
        "\n</tools>\n\nFor each function call, return a JSON object inside <tool_call></tool_call> tags:\n" +
        "<tool_call>\n{\"name\": \"function_name\", \"arguments\": {...}}\n</tool_call>"
    // Only the first system message receives the tool block. Identity comparison keeps later
    // messages with equal content unchanged.
    val system = messages.firstOrNull { it is ChatMessage.System }
    if (system != null) {
        return messages.map {
            if (it === system) ChatMessage.System((system as ChatMessage.System).content + toolBlock) else it
        }
    }
    // The default system message goes first so the tool instructions precede the conversation.
    return listOf<ChatMessage>(ChatMessage.System("You are a helpful AI assistant." + toolBlock)) + messages
}

/**
 * Extracts `<tool_call>` JSON blocks from model output. Blocks that are not
 * JSON objects or have no string name are skipped; missing or non-object
 * arguments become an empty object.
 */
fun parseToolCalls(text: String): List<ToolCallData> {
    val calls = mutableListOf<ToolCallData>()
    // The lazy quantifier keeps each block separate, and [\s\S] lets a block span newlines.
    for (match in Regex("<tool_call>([\\s\\S]*?)</tool_call>", RegexOption.IGNORE_CASE).findAll(text)) {
        // "```json" must be stripped before "```", or a stray "json" would remain and fail the
        // brace check.
        val body = match.groupValues[1].trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        // Cheap rejection before attempting a JSON parse.
        if (!body.startsWith("{")) continue
        // Malformed JSON or a non-object value skips the block instead of failing the whole parse.
        val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: continue
        // A missing name or JSON null name skips the block.
        val name = (obj["name"] as? JsonPrimitive)?.contentOrNull ?: continue
        val arguments = obj["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        // Parsed calls carry no id.
        calls.add(ToolCallData(null, FunctionCallData(name, arguments)))
    }
    return calls
}
