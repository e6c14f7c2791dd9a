package com.seldaro.ai.viewmodel

import com.seldaro.ai.ai.UsageSource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentDefinition
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.ContextBudget
import com.seldaro.ai.agent.ContextBudgetSnapshot
import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.agent.ConversationSummarizer
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.PendingApprovalInfo
import com.seldaro.ai.agent.PrivacyMode
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.ToolCapabilityRouter
import com.seldaro.ai.agent.ToolIncapableTurn
import com.seldaro.ai.agent.TranscriptCheckpointSink
import com.seldaro.ai.agent.toolIncapabilityNotice
import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.ImageContent
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.ai.UsageRecorder
import com.seldaro.ai.ai.privacy.PrivacyRedactor
import com.seldaro.ai.ai.privacy.RedactionEvent
import com.seldaro.ai.ai.routing.Approach
import com.seldaro.ai.ai.routing.ApproachPlanner
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.ai.routing.ConductorTrace
import com.seldaro.ai.ai.routing.ConductorTraceStore
import com.seldaro.ai.ai.routing.RegistryModelChooser
import com.seldaro.ai.ai.routing.RouteDecision
import com.seldaro.ai.ai.routing.RoutingPolicy
import com.seldaro.ai.ai.routing.TaskClassifier
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.ConversationImageStore
import com.seldaro.ai.indexer.ConversationEmbeddingIndexer
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.HandoffPackager
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.workspace.WorkspaceState
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Coordinates agent state between UI and the agent loop.
 *
 * Sessions: messages are snapshot into the active session and restored when
 * a conversation is switched.
 */
class AgentViewModel(
    private val agentLoop: AgentLoop,
    private val providerRegistry: AIProviderRegistry,
    private val conversationSummarizer: ConversationSummarizer,
    private val settings: Settings? = null,
    private val autoRouter: AutoRouter? = null,
    private val selfVerifier: SelfVerifier? = null,
    private val fileSystemForVerify: FileSystem? = null,
    // The build-mode loop stages edits; this lets verify read a staged write
    // before commit. Null outside build mode (disk fallback).
    private val editStagingInterceptor: EditStagingInterceptor? = null,
    // Optional durable run history. Null = no persistence (tests).
    private val agentRunStore: AgentRunStore? = null,
    private val agentRegistry: AgentRegistry? = null,
    private val usageRecorder: UsageRecorder? = null,
    private val conductorTraces: ConductorTraceStore? = null,
    private val appDataRepository: AppDataRepository? = null,
    private val conversationEmbeddingIndexer: ConversationEmbeddingIndexer? = null,
    private val conversationRetriever: ConversationRetriever? = null,
    // Optional workspace persistence: the active folder the user opened.
    // Null in tests that don't need it.
    private val workspaceState: WorkspaceState? = null,
    // Optional scoped context: grounds turns with the relevant code.
    // Null = no auto-grounding.
    private val contextPackService: ContextPackService? = null,
    // Optional platform handle so the view model can build the platform-specific
    // ConversationImageStore. Null in tests that don't exercise image persistence.
    private val platformProvider: PlatformProvider? = null,
) : ViewModel() {

    /**
     * These keys name persisted settings. Renaming one makes existing installs fall back to the
     * default.
     */
    companion object {
        const val PREF_AUTO_SUMMARIZE = "agent_auto_summarize_old_turns"
        const val PREF_PLAN_MODE = "agent_plan_mode_enabled"
        const val PREF_PRIVACY_MODE = "agent_privacy_mode"
        const val PREF_ROUTING_POLICY = "agent_routing_policy"

        // Sentinel written as the run's estimated cost when the model's
        // pricing is unknown.
        const val UNKNOWN_COST_MICROS = -1L
        // Debounce window before a finished turn is re-embedded, so quick
        // successive turns don't each trigger an embedding call.
        private const val CONVERSATION_EMBED_DEBOUNCE_MS = 1500L
    }

    /**
     * Pairs of display name and path, refreshed after each send.
     */
    private var cachedProjects: List<Pair<String, String>> = emptyList()

    val availableAgents: StateFlow<List<AgentDefinition>> =
        agentRegistry?.agents ?: MutableStateFlow(emptyList())

    private val _activeAgent = MutableStateFlow<AgentDefinition?>(null)
    val activeAgent: StateFlow<AgentDefinition?> = _activeAgent.asStateFlow()

    // True when the current agent was set by Auto-Approach rather than the user
    // picking one — so Auto only resets the agents it chose, never a manual pick.
    private val _agentAutoSelected = MutableStateFlow(false)

    private val _lastApproach = MutableStateFlow<Approach?>(null)
    /** Most recent Auto-Approach decision. */
    val lastApproach: StateFlow<Approach?> = _lastApproach.asStateFlow()

    /** Last Auto-Conductor decision trace. */
    val conductorTrace: StateFlow<ConductorTrace?> =
        conductorTraces?.last ?: MutableStateFlow(null)

    fun selectAgent(definition: AgentDefinition?) {
        _activeAgent.value = definition
        agentLoop.setActiveAgent(definition)
        _agentAutoSelected.value = false   // manual pick overrides Auto
    }

    /** Set by Auto-Approach; marks the agent as auto-chosen (not user-chosen). */
    private fun autoSelectAgent(definition: AgentDefinition?) {
        _activeAgent.value = definition
        agentLoop.setActiveAgent(definition)
        // Clearing the agent also clears the auto flag, so a later manual pick starts from a clean
        // state.
        _agentAutoSelected.value = definition != null
    }

    /**
     * Auto-Approach for a new user `prompt` (pre-send). Detects a specialized
     * agent and decides Direct / Agent specialist / Decompose:
     * - Agent → auto-select the specialist; drop any Decompose hint.
     * - Decompose → steer toward `task_plan`; drop any auto-agent.
     * - Direct → leave the user's choice untouched; clear hint + auto-agent.
     */
    private fun applyAutoApproach(prompt: String) {
        val registry = availableAgents.value
        val approach = ApproachPlanner.plan(prompt, registry.map { it.id }.toSet())
        _lastApproach.value = approach
        when (approach) {
            is Approach.Agent -> {
                // An agent is auto-selected only when Auto chose the current one or none is set. A
                // manual pick is never replaced.
                if (_agentAutoSelected.value || _activeAgent.value == null) {
                    // An id the planner returns that is no longer registered leaves the current
                    // agent unchanged.
                    availableAgents.value.find { it.id == approach.agentId }?.let { autoSelectAgent(it) }
                }
                agentLoop.setApproachHint(null)
            }
            Approach.Decompose -> {
                // Only an agent Auto picked is dropped. A user's own pick stays active alongside
                // the hint.
                if (_agentAutoSelected.value) autoSelectAgent(null)
                agentLoop.setApproachHint(
                    "This request looks like a multi-step task. Strongly prefer the `task_plan` " +
                        "tool to break it into a small DAG of focused, independent sub-tasks and run " +
                        "them, rather than doing everything in one turn. Keep each sub-task narrow and verifiable."
                )
            }
            Approach.Direct -> {
                if (_agentAutoSelected.value) autoSelectAgent(null)
                agentLoop.setApproachHint(null)
            }
        }
    }

    /** Auto-routing policy, persisted under [PREF_ROUTING_POLICY]. */
    private val _routingPolicy = MutableStateFlow(
        RoutingPolicy.fromOrdinal(
            settings?.getInt(PREF_ROUTING_POLICY, RoutingPolicy.LOCAL_PREFERRED.ordinal)
                ?: RoutingPolicy.LOCAL_PREFERRED.ordinal
        ),
    )
    val routingPolicy: StateFlow<RoutingPolicy> = _routingPolicy.asStateFlow()

    fun setRoutingPolicy(policy: RoutingPolicy) {
        _routingPolicy.value = policy
        // Stored as an enum ordinal, so reordering RoutingPolicy entries changes what saved values
        // mean.
        settings?.putInt(PREF_ROUTING_POLICY, policy.ordinal)
    }

    /**
     * Surfaces the most-recent auto-routing decision so the settings screen can
     * render a small transparency hint.
     * null when policy = OFF, when the user picked a model manually, or when no
     * message has been sent yet this session.
     */
    private val _lastRouteDecision = MutableStateFlow<RouteDecision?>(null)
    val lastRouteDecision: StateFlow<RouteDecision?> = _lastRouteDecision.asStateFlow()

    /**
     * Whether the agent loop runs a transcript summarisation pass before each
     * provider call. Loaded from [settings] (default on) and pushed into the
     * [agentLoop] via [setAutoSummarizeEnabled].
     */
    private val _autoSummarizeEnabled = MutableStateFlow(
        settings?.getBoolean(PREF_AUTO_SUMMARIZE, true) ?: true,
    )
    val autoSummarizeEnabled: StateFlow<Boolean> = _autoSummarizeEnabled.asStateFlow()

    /**
     * Plan Mode — when on, the first user message of a conversation is
     * prefixed with a preamble instructing the model to respond with a
     * structured Plan section and pause for approval before invoking any
     * tools. The model knows the user is expected to type "go" / "proceed" /
     * "approved" to execute.
     *
     * Stays on across turns until the user toggles it off. Persisted under
     * [PREF_PLAN_MODE].
     */
    private val _planModeEnabled = MutableStateFlow(
        settings?.getBoolean(PREF_PLAN_MODE, false) ?: false,
    )
    val planModeEnabled: StateFlow<Boolean> = _planModeEnabled.asStateFlow()

    /**
     * Client-side privacy redaction mode. Persisted under
     * [PREF_PRIVACY_MODE]; OFF by default.
     */
    private val _privacyMode =
        MutableStateFlow(decodePrivacyMode(settings?.getInt(PREF_PRIVACY_MODE, PrivacyMode.OFF.ordinal) ?: 0))
    /** The current privacy redaction mode. */
    val privacyMode: StateFlow<PrivacyMode> = _privacyMode.asStateFlow()

    /**
     * Redactions applied to the most-recent outgoing message (null when nothing
     * was redacted). Drives the composer transparency chip so users can see what
     * left the device. Recomputed per send.
     */
    private val _lastRedaction = MutableStateFlow<List<RedactionEvent>?>(null)
    val lastRedaction: StateFlow<List<RedactionEvent>?> = _lastRedaction.asStateFlow()

    /**
     * Canned preamble prepended to the first user message when planMode is on.
     * Kept in the ViewModel (not in AgentLoop's system prompt) so each new
     * conversation re-arms the approval flow while mid-conversation turns stay
     * normal user turns.
     */
    private val PLAN_MODE_PREAMBLE = """PLAN MODE: For this conversation, respond first with a structured Plan and pause. Do NOT call any tools in this initial response.

Plan format:
## Plan
1. <short verb-led step + which tool you'll use>
2. <next step>
3. …

## Files to read
- <path> — <one-line reason> (omit if empty)

## Files to edit
- <path> — <one-line reason> (omit if empty)

## Expected outcome
<one sentence>

Wait for the user to say "go" / "proceed" / "approved" before invoking tools. If they ask for revisions, respond with a revised Plan and pause again."""

    private val _messages = MutableStateFlow<List<AgentMessage>>(emptyList())
    val messages: StateFlow<List<AgentMessage>> = _messages.asStateFlow()
    val isProcessing: StateFlow<Boolean> = agentLoop.isProcessing
    val currentStreamText: StateFlow<String> = agentLoop.currentStreamText
    val pendingApproval: StateFlow<PendingApprovalInfo?> = agentLoop.pendingApproval
    val agentError: StateFlow<String?> = agentLoop.error

    // User dismissal of error banner
    private val _bannerError = MutableStateFlow<String?>(null)
    val bannerError: StateFlow<String?> = _bannerError.asStateFlow()

    fun dismissError() {
        _bannerError.value = null
        agentLoop.clearError()
    }

    private val modelProvider =
        ModelProviderController(viewModelScope, providerRegistry, settings)
    val availableModels: StateFlow<List<AIModel>> get() = modelProvider.availableModels
    val selectedProvider: MutableStateFlow<String> get() = modelProvider.selectedProvider
    val selectedModel: MutableStateFlow<String> get() = modelProvider.selectedModel

    private var currentRunId: String? = null
    private var lastRunCancelled = false
    private var embedDebounceJob: Job? = null
    val providers: List<AIProvider> get() = providerRegistry.providers
    /**
     * Eager sharing keeps value current even before the UI subscribes, which isCloudProvider
     * relies on.
     */
    val currentProvider: StateFlow<AIProvider?> = providerRegistry.currentProvider
        .stateIn(viewModelScope, SharingStarted.Eagerly, providerRegistry.currentProvider.value)

    // --- Images: a platform-bound external image store keeps image bytes out of database rows.
    // Null on hosts/tests without platformProvider — images then flow in memory only.
    private val conversationImages: ConversationImageStore? =
        if (appDataRepository != null && platformProvider != null) {
            ConversationImageStore(
                appDataRepository, platformProvider.fileSystem, platformProvider.databasePath,
            )
        } else null

    // --- Sessions: owns the multi-session map/restore/snapshot + persistence.
    private val sessionStore =
        ConversationSessionStore(appDataRepository, viewModelScope, imageStore = conversationImages)
    // Gates token estimation so two concurrent recomputations don't
    // interleave read-then-write of costTracker.sessionTokens.
    private val tokenEstimationMutex = kotlinx.coroutines.sync.Mutex()

    // --- Cost: token counts, pricing, and the reset/refresh rules.
    private val costTracker = TurnCostTracker()
    // --- Context budget: the per-call window meter. The system prompt is
    // measured with the same builder the agent loop sends.
    val contextBudget: ContextBudget = ContextBudget(
        systemPromptProvider = { agentLoop.buildSystemPrompt() },
    )
    val contextBudgetSnapshot: StateFlow<ContextBudgetSnapshot> = contextBudget.snapshot

    private var tokenCountJob: Job? = null

    val sessions: StateFlow<List<ConversationSession>> get() = sessionStore.sessions
    val activeSessionId: StateFlow<String?> get() = sessionStore.activeSessionId
    /** True when the active chat is private-mode (excluded from retrieval). */
    val activePrivateMode: Boolean get() = sessionStore.isPrivate(activeSessionId.value)

    fun setPrivateMode(enabled: Boolean) {
        val activeId = sessionStore.activeId ?: return
        sessionStore.setPrivateMode(activeId, enabled)
    }

    suspend fun loadImagePayload(image: MessageImage?): String? = image?.let { sessionStore.loadImagePayload(it) }

    init {
        agentLoop.setProvider(providerRegistry.currentProvider.value)
        agentLoop.setSummarizer(conversationSummarizer)
        agentLoop.setRetriever(conversationRetriever)
        agentLoop.setContextBudget(contextBudget)
        agentLoop.setAutoSummarizeEnabled(_autoSummarizeEnabled.value)
        // Wire the self-verification gate. Verification of an edited file reads
        // the STAGED content first, so verify sees the edit before commit,
        // falling back to disk.
        agentLoop.setSelfVerifier(
            verifier = selfVerifier,
            fileSystem = fileSystemForVerify,
            readStaged = { path -> editStagingInterceptor?.readStaged(path) },
        )
        agentLoop.claimDegradationPolicy()
        // Scoped context: ground turns with the relevant code. Null when the
        // pack service isn't wired.
        agentLoop.setGroundingProvider(
            contextPackService?.let { pack ->
                { prompt, mode -> pack.ground(prompt, mode, workspaceState?.activeProjectPath?.value) }
            },
        )
        // Mid-turn crash recovery: each internal turn of a tool loop
        // checkpoints the conversation into the ACTIVE session; skipped when
        // the store says live writes must not be forwarded.
        if (sessionStore.persistenceEnabled) {
            agentLoop.setCheckpointSink(object : TranscriptCheckpointSink {
                override suspend fun checkpoint(seq: Long, transcript: List<AgentMessage>) {
                    // Checked per checkpoint, not once, because a loop can become detached
                    // mid-turn.
                    if (sessionStore.shouldForwardLive()) {
                        sessionStore.activeId?.let { sessionStore.snapshot(it, transcript) }
                    }
                }
            })
        }

        // Bind the context budget: fractions come from the live messages,
        // the window from the selected model.
        contextBudget.bind(viewModelScope, _messages, selectedModel)

        // Check if a provider is already configured and try to list models
        viewModelScope.launch {
            checkCurrentProvider()
        }

        // Forward live messages to sessions
        viewModelScope.launch {
            agentLoop.messages.collect { liveMessages ->
                // Skip late writes from a detached loop so they can't
                // resurrect/remove a chat the user already deleted.
                if (!sessionStore.shouldForwardLive()) return@collect
                // A restore transiently empties the loop's messages; never let
                // that transient empty clobber the session being restored.
                if (liveMessages.isEmpty() && sessionStore.isRestoring) return@collect
                _messages.value = liveMessages
                // Keep the active session's snapshot in sync
                sessionStore.activeId?.let { id ->
                    sessionStore.snapshot(id, liveMessages)
                }
            }
        }

        // Mirror in-flight streaming to the cost HUD so the bar updates live
        // on every chunk.
        viewModelScope.launch {
            agentLoop.currentStreamText.collect { text ->
                // The loop empties the text after each call; the count stays for the run's record.
                if (text.isNotEmpty()) costTracker.updateStreaming(text, selectedModel.value)
            }
        }

        // Restore the last active chat from the durable store on launch. Fresh
        // chat when persistence is disabled or there is nothing to restore.
        if (sessionStore.persistenceEnabled) {
            viewModelScope.launch {
                // Hydrate can throw on a corrupt/unwritable store; a startup
                // coroutine must never crash the app. Log and fall through to a
                // usable chat instead of propagating the exception.
                var hydrated = false
                try {
                    sessionStore.hydrate()
                    val last = sessionStore.lastSessionId()
                    if (last != null) {
                        val msgs = sessionStore.beginRestore(last)
                        agentLoop.restoreMessages(msgs)
                        _messages.value = msgs
                        sessionStore.commitRestore(last)
                        hydrated = true
                    }
                } catch (t: Throwable) {
                    Logger.w("AgentViewModel", "startup hydrate/restore failed: ${t.message}")
                }
                // This runs only when nothing was restored and no session became active.
                // runCatching keeps a failing create from crashing startup too.
                if (!hydrated && sessionStore.activeId == null) runCatching { newConversation() }
            }
        } else {
            // Without persistence a fresh chat is created synchronously during construction.
            newConversation()
        }
    }

    // Text and images of the most recent send, kept so a degraded turn can be retried.
    private var lastSentUserText: String = ""
    private var lastSentImages: List<ImageContent> = emptyList()
    // Set for a reactive retry so the next send keeps the picked model without auto routing.
    private var retryOnPickedModel = false

    val modelSearchQuery: StateFlow<String> get() = modelProvider.modelSearchQuery
    val filteredModels: StateFlow<List<AIModel>> get() = modelProvider.filteredModels
    val providerHealth: StateFlow<Map<String, Boolean>> get() = modelProvider.providerHealth

    fun selectModel(modelId: String) {
        modelProvider.selectModel(modelId)
    }

    fun refreshModels() {
        modelProvider.checkCurrentProvider()
    }

    fun setModelSearchQuery(query: String) {
        modelProvider.setModelSearchQuery(query)
    }

    fun refreshProviderHealth() {
        modelProvider.refreshProviderHealth()
    }

    val currentProviderAvailable: StateFlow<Boolean> get() = modelProvider.currentProviderAvailable

    /** Debounced re-embedding of a finished conversation; no-op without an indexer. */
    private fun requestConversationEmbed(conversationId: String) {
        val indexer = conversationEmbeddingIndexer ?: return
        embedDebounceJob?.cancel()
        embedDebounceJob = viewModelScope.launch {
            delay(CONVERSATION_EMBED_DEBOUNCE_MS)
            indexer.embedConversation(conversationId)
        }
    }

    // Cost / token HUD state (costTracker-backed)
    val sessionTokensUsed: StateFlow<Int> get() = costTracker.sessionTokensUsed
    val streamingTokens: StateFlow<Int> get() = costTracker.streamingTokens
    val streamingCostUsd: StateFlow<Double?> get() = costTracker.streamingCostUsd
    val streamingCostUnpriced: StateFlow<Boolean> get() = costTracker.streamingCostUnpriced
    val sessionStartedAt: StateFlow<Instant?> get() = costTracker.sessionStartedAt

    /**
     * Enable/disable the pre-call summarisation pass. Persists to [settings]
     * (when wired) and pushes the new value into the live [agentLoop] so the
     * next send honours it.
     */
    fun setAutoSummarizeEnabled(enabled: Boolean) {
        _autoSummarizeEnabled.value = enabled
        settings?.putBoolean(PREF_AUTO_SUMMARIZE, enabled)
        agentLoop.setAutoSummarizeEnabled(enabled)
    }

    /**
     * Summarize the current conversation on demand.
     * Only while the agent is idle, so it can't mutate history mid-turn.
     */
    fun summarizeNow() {
        if (agentLoop.isProcessing.value) return
        // With no selected model this is a no-op. There is no fallback to the first listed model
        // here.
        val modelId = selectedModel.value.takeIf { it.isNotEmpty() } ?: return
        viewModelScope.launch { agentLoop.summarizeNow(modelId) }
    }

    /** Flip Plan Mode on/off. Persisted across launches via [settings]. */
    fun setPlanModeEnabled(enabled: Boolean) {
        _planModeEnabled.value = enabled
        settings?.putBoolean(PREF_PLAN_MODE, enabled)
    }

    /**
     * Convenience for the "Approve plan" button that appears after a plan-only
     * turn — sends a hardcoded acknowledgement so the model proceeds to
     * implementation. Does NOT auto-disable Plan Mode.
     */
    fun sendPlanApproval() {
        sendMessage("Approved. Proceed.")
    }

    /** Same shape as [sendPlanApproval] but pre-fills a revision request. */
    fun sendPlanRevisionRequest(feedback: String) {
        val trimmed = feedback.trim()
        // Feedback that is blank after trimming sends the generic rejection without an empty
        // "Revisions requested" clause.
        val text = if (trimmed.isEmpty()) {
            "Plan rejected. Please respond with a revised Plan."
        } else {
            "Plan rejected. Revisions requested: $trimmed. Please respond with a revised Plan."
        }
        sendMessage(text)
    }

    /** Set the privacy redaction mode. Persisted across launches. */
    fun setPrivacyMode(mode: PrivacyMode) {
        _privacyMode.value = mode
        // Stored by ordinal. The decoder maps an out-of-range value back to OFF.
        settings?.putInt(PREF_PRIVACY_MODE, mode.ordinal)
    }

    /** Redaction applies only when the active model is cloud (not local). */
    private fun isCloudProvider(): Boolean {
        val id = currentProvider.value?.identifier.orEmpty().lowercase()
        // Matching is case-insensitive. Any provider id not in this list, including an unfamiliar
        // local one, counts as cloud.
        return id != "ollama" && id != "local" && id != "seldaro-engine"
    }

    /**
     * An ordinal with no matching entry, e.g. 7 with three modes, decodes to OFF.
     */
    private fun decodePrivacyMode(ordinal: Int): PrivacyMode =
        PrivacyMode.entries.getOrElse(ordinal) { PrivacyMode.OFF }

    /**
     * Returns true when the next outgoing message should be prefixed with
     * the plan-mode preamble. Only the FIRST user message of a
     * conversation gets the preamble — subsequent turns stay clean.
     */
    private fun shouldAttachPlanPreamble(): Boolean {
        val current = agentLoop.messages.value
        // This reads the loop's transcript, so a restored chat that already has user turns gets no
        // preamble.
        return current.none { it.role == MessageRole.USER }
    }

    @OptIn(ExperimentalUuidApi::class)
    fun sendMessage(text: String, images: List<ImageContent> = emptyList()) {
        // Image-only sends are allowed. A message is dropped only when the text is blank and there
        // are no images.
        val skipAutoRoute = retryOnPickedModel
        retryOnPickedModel = false
        if (text.isBlank() && images.isEmpty()) return
        lastSentUserText = text
        lastSentImages = images

        // This falls back to the first listed model for this turn only. selectedModel itself is
        // left empty.
        var modelId = selectedModel.value
        if (modelId.isEmpty()) {
            val first = modelProvider.availableModels.value.firstOrNull()
            if (first != null) {
                modelId = first.id
            } else {
                _bannerError.value =
                    "Pick a model first. Open Settings → AI Providers to set an API key, " +
                        "or install Ollama / a local model."
                return
            }
        }

        // Auto Mode: pick provider/model per turn using the classifier and the
        // user's chosen policy. A manual model selection always wins.
        val policy = _routingPolicy.value
        // A manual model pick disables auto routing entirely, even when a router is wired and the
        // policy is on.
        if (autoRouter != null && policy != RoutingPolicy.OFF && !modelProvider.hasManualModelSelection && !skipAutoRoute) {
            val history = agentLoop.messages.value.map { msg ->
                when (msg.role) {
                    MessageRole.USER -> ChatMessage.User(msg.content)
                    MessageRole.ASSISTANT -> ChatMessage.Assistant(msg.content)
                    MessageRole.SYSTEM -> ChatMessage.System(msg.content)
                    MessageRole.TOOL -> ChatMessage.Tool(msg.content, toolName = msg.toolName)
                }
            }
            // The estimate uses the model resolved before routing, since routing has not picked
            // one yet.
            val estTokens = TokenEstimator.estimateMessages(history, modelId)
            val decision = autoRouter.decide(
                userMessage = text,
                conversationContextSize = estTokens,
                policy = policy,
                healthSnapshot = modelProvider.providerHealth.value,
            )
            _lastRouteDecision.value = decision
            // Apply the decision: switch the active provider/model. If the
            // chooser returned the OFF or none sentinel the routing decision is
            // just diagnostic — keep whatever is currently selected.
            val targetProvider = decision.providerId
            // These two provider ids are sentinels meaning no routing happened. The decision is
            // kept for display but nothing is switched.
            val realDecision = targetProvider != "__off__" && targetProvider != "__none__"
            // switchProvider clears the selected model and reseeds a default. The decision's model
            // is therefore assigned after the switch so it is not wiped.
            if (realDecision && targetProvider != providerRegistry.currentProvider.value?.identifier.orEmpty()) {
                val exists = providerRegistry.providers.any { it.identifier == targetProvider }
                // A provider id the registry doesn't know is ignored, and the current provider and
                // model stay as they are.
                if (exists) {
                    switchProvider(targetProvider)
                    if (decision.modelId.isNotBlank()) {
                        selectedModel.value = decision.modelId
                        modelId = decision.modelId
                    }
                }
            } else if (realDecision && decision.modelId.isNotBlank() && decision.modelId != selectedModel.value) {
                selectedModel.value = decision.modelId
                modelId = decision.modelId
            }
        } else {
            // Either auto-routing disabled or user made a manual pick.
            _lastRouteDecision.value = null
        }

        // Vision fit-routing: images are attached but the resolved model is
        // KNOWN not to support vision. Swap to a vision-capable cloud model when
        // the chooser has one, else keep the selection.
        if (images.isNotEmpty() && autoRouter != null && policy != RoutingPolicy.OFF) {
            val info = ModelRegistry.get(modelId)
            if (info != null && !info.supportsVision) {
                val provider = providerRegistry.currentProvider.value?.identifier.orEmpty()
                val task = TaskClassifier.classify(text)
                val visionModel = RegistryModelChooser.chooseCloudModel(
                    providerId = provider, taskClass = task, requireVision = true,
                )
                if (visionModel != null) {
                    modelId = visionModel
                    selectedModel.value = visionModel
                }
            }
        }

        // Capability-aware routing: unless the user picked the model manually,
        // a model KNOWN to be tool-less is rerouted for this turn to a
        // tool-capable model on the same provider. Unknown models never reroute.
        var capabilityNotice: String? = null
        if (!modelProvider.hasManualModelSelection) {
            val info = ModelRegistry.get(modelId)
            if (info != null && !info.supportsTools) {
                val currentId = providerRegistry.currentProvider.value?.identifier.orEmpty()
                val candidates = modelProvider.availableModels.value
                    .filter { it.provider == currentId }
                    .mapNotNull { m ->
                        val mi = ModelRegistry.get(m.id) ?: return@mapNotNull null
                        // With images attached, candidates without vision are dropped. Models
                        // missing from the registry are always dropped.
                        if (images.isNotEmpty() && !mi.supportsVision) return@mapNotNull null
                        ToolCapabilityRouter.Candidate(m.id, m.provider, mi.supportsTools)
                    }
                val decision = ToolCapabilityRouter.route(modelId, false, candidates)
                if (decision is ToolCapabilityRouter.Decision.Reroute) {
                    // The notice prefers the display name, then the name, then the raw id.
                    val toName = modelProvider.availableModels.value.firstOrNull { it.id == decision.to }
                        ?.let { it.displayName ?: it.name } ?: decision.to
                    modelId = decision.to
                    selectedModel.value = decision.to
                    capabilityNotice =
                        "⚙ Routed to $toName — the selected model \"${decision.from}\" can't use tools."
                }
            }
        }

        // Approach planning runs after model routing, so an auto-selected agent applies to the
        // model already chosen for this turn.
        if (policy != RoutingPolicy.OFF) {
            applyAutoApproach(text)
        } else {
            _lastApproach.value = null
            agentLoop.setApproachHint(null)
        }

        // Record the Auto-Conductor decision for this turn.
        conductorTraces?.let { traces ->
            val approach = _lastApproach.value
            // Without a route decision, for example after a manual pick, the trace gets an empty
            // rationale and 0 confidence.
            if (policy != RoutingPolicy.OFF && approach != null) {
                val route = _lastRouteDecision.value
                traces.record(
                    ConductorTrace(
                        TaskClassifier.classify(text),
                        approach,
                        selectedProvider.value,
                        selectedModel.value,
                        route?.rationale ?: "",
                        route?.confidence ?: 0f,
                    ),
                )
            }
        }

        // Client-side privacy redaction: when the active model is cloud, redact
        // the prompt before it leaves the device. Local models are unaffected.
        // Records the redactions for the composer's transparency chip.
        var outboundText = text
        // Redaction is applied to the outgoing text only. lastSentUserText keeps the raw text, so
        // a retry redacts it again under the mode in force then.
        if (_privacyMode.value != PrivacyMode.OFF && isCloudProvider()) {
            val rules = if (_privacyMode.value == PrivacyMode.SECRETS_ONLY)
                PrivacyRedactor.secretsOnly() else PrivacyRedactor.DEFAULT_RULES
            val result = PrivacyRedactor.redact(text, rules)
            outboundText = result.text
            _lastRedaction.value = if (result.isClean) null else result.events
        } else {
            _lastRedaction.value = null
        }

        // Plan-mode preamble: when planMode is on AND this is the first
        // user turn in the current conversation, prefix the message with
        // the structured-plan instructions. Subsequent messages stay raw.
        val effectiveText = if (_planModeEnabled.value && shouldAttachPlanPreamble()) {
            // Wrap the user's request in a USER REQUEST marker so the
            // preamble's "Wait for the user to say go" instruction has
            // an unambiguous anchor.
            "$PLAN_MODE_PREAMBLE\n\n---\n\nUSER REQUEST:\n$outboundText"
        } else {
            outboundText
        }

        // Auto-title the chat from the first user message so it doesn't sit
        // as "New Chat" forever. Triggered only when an active session exists,
        // its title is still the default placeholder and the live messages
        // hold no user message yet.
        sessionStore.activeId?.let { activeId ->
            val session = sessionStore.find(activeId)
            if (session != null && session.title == "New Chat") {
                // This checks the UI mirror, not the loop's list. The title is set only before the
                // chat has any user message, even if the user renamed nothing.
                val persistedHasUserMsg = _messages.value.any { it.role == MessageRole.USER }
                if (!persistedHasUserMsg) {
                    // Titles are at most 40 characters. trimEnd drops trailing spaces left by the
                    // cut, e.g. "Fix the login bug in the auth modu".
                    val derived = text.take(40).trimEnd()
                    if (derived.isNotEmpty()) sessionStore.updateSession(session.copy(title = derived))
                }
            }
        }

        // Reset the streaming delta for this new turn and estimate the input
        // tokens from the conversation being sent.
        costTracker.resetStreaming()
        val estimateHistory = agentLoop.messages.value.map { msg ->
            when (msg.role) {
                MessageRole.USER -> ChatMessage.User(msg.content)
                MessageRole.ASSISTANT -> ChatMessage.Assistant(msg.content)
                MessageRole.SYSTEM -> ChatMessage.System(msg.content)
                MessageRole.TOOL -> ChatMessage.Tool(msg.content, toolName = msg.toolName)
            }
        } + ChatMessage.User(effectiveText)
        costTracker.setInputTokens(TokenEstimator.estimateMessages(estimateHistory, modelId))
        // Anchor the session clock on the first user turn; only set if unset.
        costTracker.markStartedIfUnset()

        // Snapshot the active session id NOW. The turn-persist below waits for
        // processing to end, so reading the live [sessionStore.activeId] after
        // send could target the chat the user switched to midway.
        lastRunCancelled = false
        val activeIdAtSend = sessionStore.activeId

        // Durable run row. A session that still has the default placeholder
        // title is labelled from the start of the outgoing message instead.
        val sessionTitleSnapshot = sessionStore.titleOf(activeIdAtSend)
            ?.takeIf { it.isNotBlank() && it != "New Chat" }
        val outbound = outboundText
        // Run id: "ui_" + the first 24 hex digits of a random UUID, minted
        // synchronously; the run row itself is recorded off the send path.
        val runId = "ui_" + Uuid.random().toString().replace("-", "").take(24)
        currentRunId = runId
        agentRunStore?.let { store ->
            viewModelScope.launch {
                // Falls back from the session title to the first 60 characters of the message.
                // When both trim to empty, the run id is used.
                val runTitle = (sessionTitleSnapshot ?: outbound.take(60)).trim().ifEmpty { runId }
                store.recordStart(
                    AgentRunRecord(
                        id = runId,
                        title = runTitle,
                        prompt = outbound,
                        model = modelId,
                        providerId = providerRegistry.currentProvider.value?.identifier.orEmpty(),
                        status = "running",
                        source = "ui",
                        startedAt = currentTimeMillis(),
                        agentId = _activeAgent.value?.id,
                        agentVersion = _activeAgent.value?.version,
                    ),
                )
            }
        }

        // Request-scoped — ties this turn's messages to the session.
        agentLoop.setActiveConversationId(activeIdAtSend)
        // Re-arm the per-turn recall so only this turn's memory is folded in.
        conversationRetriever?.resetLastRecall()

        // Inject the active project context + project list so the agent's file
        // tools operate in the workspace with no path needed.
        workspaceState?.let { ws ->
            val activePath = ws.activeProjectPath.value
            // Always set (path may be null) so clearing the active project
            // clears it from the agent's context too.
            agentLoop.setWorkspaceContext(
                path = activePath,
                name = WorkspaceState.displayName(activePath),
                projects = cachedProjects,
            )
            // Refresh the list off-turn for the next send.
            appDataRepository?.let { repo ->
                viewModelScope.launch {
                    // Written from a coroutine and read on the next send. Each pair is a display
                    // name and its path, and the name falls back to the directory's own name.
                    cachedProjects = repo.fetchAllDirectories().map {
                        (WorkspaceState.displayName(it.path) ?: it.name) to it.path
                    }
                }
            }
        }

        // The capability notice is added after the send so it appears after the user's message.
        agentLoop.sendMessage(effectiveText, modelId, viewModelScope, images)
        // Surface the tool-capability reroute notice, if any.
        capabilityNotice?.let { agentLoop.addSystemNotice(it) }

        // Session token estimation: suspend until processing ends, then re-estimate.
        tokenCountJob = viewModelScope.launch {
            // Skips leading true values and resumes on the first false. If the loop already
            // reports idle when collection starts, the wait ends at once.
            isProcessing.dropWhile { it }.first { !it }
            // Serialize the recompute so concurrent finishes don't interleave
            // read-then-write of costTracker.sessionTokens.
            tokenEstimationMutex.withLock {
                val nowMessages = agentLoop.messages.value
                val all = nowMessages.map { msg ->
                    when (msg.role) {
                        MessageRole.USER -> ChatMessage.User(msg.content)
                        MessageRole.ASSISTANT -> ChatMessage.Assistant(msg.content)
                        MessageRole.SYSTEM -> ChatMessage.System(msg.content)
                        MessageRole.TOOL -> ChatMessage.Tool(msg.content, toolName = msg.toolName)
                    }
                }
                val total = TokenEstimator.estimateMessages(all, modelId)
                // This overwrites rather than adds, because the estimate covers the whole
                // transcript each time.
                costTracker.setSessionTokens(total)
                // Flush the completed turn to the session snapshotted at send
                // time so a mid-stream switch can't redirect the write.
                activeIdAtSend?.let {
                    sessionStore.snapshot(it, nowMessages)
                    // Re-index this finished turn for retrieval, debounced.
                    requestConversationEmbed(it)
                }
                // Attach the recalled-conversation count + scope from this turn
                // to the most recent conductor trace.
                conversationRetriever?.lastRecall?.value?.let { lr ->
                    conductorTraces?.annotateLastRecall(
                        lr.recalledTurns,
                        if (lr.crossSession) "all chats" else "this chat",
                    )
                }
                // Record final state, unless a later send replaced the current
                // run id in the meantime.
                val store = agentRunStore
                // A later send overwrites currentRunId with its own id, so an older turn finishing
                // late records nothing. Clearing it to null below also stops a second recording
                // for the same run.
                if (store != null && currentRunId == runId) {
                    val finalStatus = when {
                        // Precedence: a user stop wins over an error, and an error wins over
                        // completion.
                        lastRunCancelled -> "cancelled"
                        agentError.value != null -> "failed"
                        else -> "completed"
                    }
                    // Output tokens come from the streaming counter. Input tokens come from the
                    // tracker's last input count, not the estimate made at send.
                    val finalTokens = costTracker.streamingTokens.value
                    val cost = ModelRegistry
                        .estimateCost(modelId, costTracker.lastInputTokens, finalTokens)
                    // Converts dollars to integer micro-dollars, truncating toward zero. For
                    // example, $0.0123 becomes 12_300 micros. An unpriced model stores the -1
                    // sentinel instead.
                    val costMicros = cost?.let { (it * 1_000_000.0).toLong() }
                        ?: UNKNOWN_COST_MICROS
                    // Counts tool results, not distinct files. Two edits to the same path count as
                    // 2.
                    val filesEdited = nowMessages.count { msg ->
                        msg.role == MessageRole.TOOL &&
                            (msg.toolName == "write_file" || msg.toolName == "edit_file")
                    }.toLong()
                    store.recordCompletion(
                        id = runId,
                        status = finalStatus,
                        completedAt = currentTimeMillis(),
                        inputTokens = costTracker.lastInputTokens.toLong(),
                        outputTokens = finalTokens.toLong(),
                        costMicros = costMicros,
                        editCount = filesEdited,
                        transcriptJson = transcriptJson(nowMessages),
                    )
                    // Usage metering for a completed turn.
                    if (usageRecorder != null && finalStatus == "completed") {
                        // The provider is read before launching, so a switch made while the record
                        // call is queued cannot change whom the usage is billed to.
                        val pickedProvider = providerRegistry.currentProvider.value?.identifier.orEmpty()
                        val inputTokens = costTracker.lastInputTokens.toLong()
                        viewModelScope.launch {
                            usageRecorder.record(UsageSource.AGENT, pickedProvider, modelId, inputTokens, finalTokens.toLong())
                        }
                    }
                    currentRunId = null
                }
                Logger.d("AgentViewModel", "Token estimate for session=$activeIdAtSend model=$modelId: $total tokens")
            }

            // If the turn degraded because the model couldn't use tools, try a
            // visible in-chat reroute. Out of the mutex — it may re-send.
            maybeReactivelyReroute(modelId, activeIdAtSend)
        }
    }

    fun approveToolCall() {
        agentLoop.approveToolCall()
    }

    fun denyToolCall() {
        agentLoop.denyToolCall()
    }

    fun stopProcessing() {
        if (isProcessing.value) {
            // The cancelled flag is only set while a turn runs. A stop pressed when idle leaves
            // the last run's status alone.
            lastRunCancelled = true
        }
        agentLoop.stopProcessing()
    }

    fun clearChat() {
        agentLoop.clearMessages()
        costTracker.resetSessionTokens()
        _lastRouteDecision.value = null
        conductorTraces?.clear()
        // Also clear from session snapshot
        sessionStore.activeId?.let { id -> sessionStore.clearMessagesFor(id) }
    }

    fun checkCurrentProvider() {
        modelProvider.checkCurrentProvider()
    }

    fun switchProvider(identifier: String): Boolean {
        val ok = providerRegistry.switchProvider(identifier)
        if (ok) {
            modelProvider.selectedProvider.value = identifier
            val provider = providerRegistry.currentProvider.value
            agentLoop.setProvider(provider)
            // Clear the previous provider's model id — it likely doesn't exist
            // under the new provider. checkCurrentProvider then seeds a valid
            // default from the newly-listed models.
            modelProvider.clearSelectedModel()
            modelProvider.checkCurrentProvider()
        }
        return ok
    }

    /**
     * Picks a tool-capable model for [text]: the chooser's pick on the current
     * provider, else the cheapest pick among the other healthy providers.
     * [exclude] is never returned.
     */
    private fun pickToolCapableModel(imagesPresent: Boolean, text: String, exclude: String): CapablePick? {
        val taskClass = TaskClassifier.classify(text)
        val currentId = providerRegistry.currentProvider.value?.identifier.orEmpty()
        val sameProvider = RegistryModelChooser.chooseCloudModel(currentId, taskClass, imagesPresent)
        if (sameProvider != null && sameProvider != exclude) {
            return CapablePick(sameProvider, currentId)
        }
        var best: CapablePick? = null
        // The comparison is strictly less than Double.MAX_VALUE, so a candidate with no known
        // input price never wins. On equal prices the first provider met in providerHealth's
        // iteration order is kept.
        var bestPrice = Double.MAX_VALUE
        for ((providerId, healthy) in modelProvider.providerHealth.value) {
            if (!healthy || providerId == currentId) continue
            val candidate = RegistryModelChooser.chooseCloudModel(providerId, taskClass, imagesPresent)
            if (candidate == null || candidate == exclude) continue
            val price = ModelRegistry.get(candidate)?.inputPricePerMToken ?: Double.MAX_VALUE
            if (price < bestPrice) {
                best = CapablePick(candidate, providerId)
                bestPrice = price
            }
        }
        return best
    }

    /**
     * After a turn the agent loop flagged as tool-incapable, re-send the same
     * request once on a tool-capable model; otherwise just post the warning.
     */
    private suspend fun maybeReactivelyReroute(degradedModel: String, originSessionId: String?) {
        fun warnOnly(turn: ToolIncapableTurn) {
            agentLoop.addSystemNotice(toolIncapabilityNotice(turn.leakedTool))
        }

        // The degradation flag is cleared as soon as it is read, so each degraded turn triggers at
        // most one warning or retry from this path.
        val turn = agentLoop.lastTurnDegradation.value ?: return
        agentLoop.clearLastTurnDegradation()
        // Text and images are captured before the suspending refresh below, because any send made
        // meanwhile overwrites lastSentUserText and lastSentImages.
        val text = lastSentUserText
        val images = lastSentImages
        if (autoRouter == null || _routingPolicy.value == RoutingPolicy.OFF || modelProvider.hasManualModelSelection) {
            warnOnly(turn)
            return
        }
        // This suspends. The chat check and the busy check below must come after it, because
        // either may have changed while waiting.
        modelProvider.refreshProviderHealthAndAwait()
        // The user moved to another chat meanwhile — don't touch it.
        if (sessionStore.activeId != originSessionId) return
        if (agentLoop.isProcessing.value) {
            warnOnly(turn)
            return
        }
        val pick = pickToolCapableModel(images.isNotEmpty(), text, degradedModel)
        val currentId = providerRegistry.currentProvider.value?.identifier.orEmpty()
        // switchProvider runs only when the pick is on another provider. It clears the selected
        // model, so the picked model id must be set after it, never before.
        if (pick != null && (pick.providerId == currentId || switchProvider(pick.providerId))) {
            modelProvider.selectedModel.value = pick.modelId
            val displayName = ModelRegistry.get(pick.modelId)?.displayName ?: pick.modelId
            agentLoop.addSystemNotice("⚙ $degradedModel couldn't use tools — retrying on $displayName.")
            // The re-send goes through the full sendMessage path. Its own finish may come back
            // here, and then the newly degraded model is the one excluded.
            retryOnPickedModel = true
            sendMessage(text, images)
            return
        }
        warnOnly(turn)
    }

    /** Create a new chat session and make it active. Returns the session id. */
    fun newConversation(title: String = "New Chat"): String {
        // Save current before creating new
        sessionStore.snapshotActive(agentLoop.messages.value)
        val session = sessionStore.createAndActivate(title, currentTimeMillis())
        // Clear live state
        agentLoop.clearMessages()
        // Cancelling stops the previous turn's post-turn work, so it can't snapshot into or
        // re-estimate the new chat.
        tokenCountJob?.cancel()
        tokenCountJob = null
        // Brand-new session — wipe the lifetime token tally and refresh
        // the elapsed-time anchor.
        costTracker.resetForNewSession()
        _lastRouteDecision.value = null
        conductorTraces?.clear()
        // Whatever the user picked manually for the last chat shouldn't
        // leak into a brand-new one. Reset to the catalog default.
        modelProvider.resetModelToDefault()
        return session
    }

    /** Switch to an existing session by id. Restores its messages. */
    fun switchToSession(sessionId: String) {
        // Already active — re-issuing the switch is an intentional no-op.
        if (sessionStore.activeId == sessionId) return
        // Snapshot current messages back to the active session before switching
        sessionStore.snapshotActive(agentLoop.messages.value)
        // Cancelling stops the previous turn's post-turn work, so it can't snapshot the incoming
        // chat's messages into the old session or re-estimate them.
        tokenCountJob?.cancel()
        tokenCountJob = null
        // Restore the incoming chat's messages into the loop + live mirror.
        // `_messages` is updated directly rather than relying on the collector,
        // which skips transient empties during a restore.
        val msgs = sessionStore.beginRestore(sessionId)
        // Order matters: begin marks the restore so the collector ignores the loop's transient
        // empty list. The mirror is set directly, and commit comes only after both.
        agentLoop.restoreMessages(msgs)
        _messages.value = msgs
        // Fresh cost ledger for the newly-loaded session.
        costTracker.resetForNewSession()
        // Commit only AFTER the new transcript is actually loaded.
        sessionStore.commitRestore(sessionId)
    }

    /** Delete a session. If it was the active one, switch to the most recent remaining chat. */
    fun deleteSession(sessionId: String) {
        // After removal, an active deleted chat is replaced by the most recent remaining one, or
        // by a new chat when none remain.
        sessionStore.remove(sessionId)
        if (sessionStore.activeId == sessionId) {
            val next = sessionStore.lastSessionId()
            if (next != null) {
                switchToSession(next)
            } else {
                newConversation()
            }
        }
    }

    /**
     * Exports the active conversation as a Markdown document: user/assistant
     * turns as labelled paragraphs, system + tool messages dropped.
     */
    fun exportConversationAsMarkdown(): String {
        val title = sessionStore.titleOf(sessionStore.activeId) ?: "Conversation"
        val msgs = _messages.value
        val sb = StringBuilder()
        sb.append("# Conversation — $title").append("\n\n")
        for (msg in msgs) {
            when (msg.role) {
                // Content is inserted verbatim, so Markdown inside a message renders as Markdown.
                MessageRole.USER -> sb.append("**User**: ${msg.content}").append("\n\n")
                MessageRole.ASSISTANT -> sb.append("**Assistant**: ${msg.content}").append("\n\n")
                else -> Unit // SYSTEM + TOOL not surfaced in markdown export
            }
        }
        sb.append("---\n")
        return sb.toString()
    }

    /**
     * Build a CLI-handoff pack from the active chat. Pure: transforms
     * conversation state, does no IO.
     */
    fun buildHandoffPack(): HandoffPackager.Packed {
        val title = sessionStore.titleOf(sessionStore.activeId) ?: "Conversation"
        val turns = _messages.value.mapNotNull { msg ->
            val role = when (msg.role) {
                MessageRole.USER -> HandoffPackager.Role.USER
                MessageRole.ASSISTANT -> HandoffPackager.Role.ASSISTANT
                else -> return@mapNotNull null // SYSTEM + TOOL aren't handoff content
            }
            HandoffPackager.Turn(
                role = role,
                text = msg.content,
                // File paths the turn touched, pulled from its tool calls.
                files = msg.toolCalls.flatMap { HandoffPackager.filePathsIn(it.arguments) },
            )
        }
        return HandoffPackager.pack(
            title = title,
            workspacePath = workspaceState?.activeProjectPath?.value,
            model = selectedModel.value.ifBlank { "unknown" },
            turns = turns,
        )
    }

    private fun currentTimeMillis(): Long = Clock.System.now().toEpochMilliseconds()

    // Small JSON encoder for the run transcript: role + content + optional tool.
    private fun transcriptJson(messages: List<AgentMessage>): String = buildJsonArray {
        messages.forEach { m ->
            add(buildJsonObject {
                // Role names are lowercased, e.g. "assistant" or "tool".
                put("role", JsonPrimitive(m.role.name.lowercase()))
                put("content", JsonPrimitive(m.content))
                // The tool key is omitted rather than written as null when a message has no tool
                // name.
                m.toolName?.let { put("tool", JsonPrimitive(it)) }
            })
        }
    }.toString()

    /**
     * A model id together with the provider it must be run on.
     */
    private data class CapablePick(val modelId: String, val providerId: String)
}
