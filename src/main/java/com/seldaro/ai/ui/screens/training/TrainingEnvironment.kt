package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.NoopLocalModelRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.training.NoopTrainingController
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.TrainingTargetsStore
import com.seldaro.ai.training.remote.RemoteTrainingClients
import com.seldaro.ai.training.remote.RemoteTrainingController
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.viewmodel.HubLookup
import com.seldaro.ai.viewmodel.TrainingHost
import org.koin.mp.KoinPlatformTools

/**
 * One composition's view of everything training needs — platform, controller,
 * targets, registry, file system, credentials and hub lookup.
 *
 * [controllerFor] returns the controller for a given host, so local and remote
 * training are both reached through the same [TrainingController] seam.
 */
class TrainingEnvironment internal constructor(
    val platform: PlatformCapabilities,
    private val local: TrainingController?,
    val targets: TrainingTargetsStore?,
    private val remoteClients: RemoteTrainingClients?,
    val registry: LocalModelRegistry = NoopLocalModelRegistry,
    val fileSystem: FileSystem? = null,
    val credentials: CredentialStorage? = null,
    val hubLookup: HubLookup? = null,
) {
    /**
     * Built lazily, at most once per environment, and shared by every host that falls back to it.
     */
    private val localFallback by lazy { NoopTrainingController(LOCAL_NOT_WIRED) }
    private val remoteFallback by lazy { NoopTrainingController(REMOTE_NOT_WIRED) }

    /**
     * The controller answering for [host]. Falls back to a no-op controller when
     * the local runtime is not bound, the target is not configured, or remote
     * clients are not available.
     */
    fun controllerFor(host: TrainingHost): TrainingController = when (host) {
        // A bound controller is returned even when it is itself a no-op.
        TrainingHost.Local -> local ?: localFallback
        is TrainingHost.Remote -> {
            val target = targets?.get(host.target)
            val clients = remoteClients
            when {
                // A missing target is reported before missing clients, so an unknown target name
                // wins over the generic remote message.
                target == null ->
                    NoopTrainingController("No training target named '${host.target}' is configured.")
                clients == null -> remoteFallback
                else -> clients.forTarget(target)
            }
        }
    }

    /** Whether a real (non-no-op) local controller is bound. */
    val localWired get() = local != null && local !is NoopTrainingController

    /** Availability of training on this environment's platform for [targets]. */
    fun availability(targets: List<TrainingTarget>) =
        TrainingAvailability.of(platform, targets)

    fun label(host: TrainingHost): String = when (host) {
        TrainingHost.Local -> LOCAL_LABEL
        is TrainingHost.Remote -> {
            val endpoint = targets?.get(host.target)?.endpoint?.substringAfter("://")
            if (endpoint != null) "${host.target} via $endpoint" else host.target
        }
    }

    /**
     * The host's trained models. Local reads the registry, refreshing it when
     * empty; remote asks the daemon and skips entries that fail to decode.
     */
    suspend fun modelsOn(host: TrainingHost): List<LocalModelRecord> {
        if (host == TrainingHost.Local) {
            val loaded = registry.records.value
            // Only an empty registry is refreshed, so an empty one refreshes on every call.
            return loaded.ifEmpty { registry.refresh() }
        }
        val controller = controllerFor(host)
        // The no-op fallbacks and any non-remote controller yield no models.
        if (controller !is RemoteTrainingController) return emptyList()
        return controller.localModels()
            .mapNotNull { runCatching { trainingJson.decodeFromJsonElement(LocalModelRecord.serializer(), it) }.getOrNull() }
    }

    companion object {
        const val LOCAL_LABEL = "This machine"
        const val LOCAL_NOT_WIRED =
            "Training is not wired into this build yet: the training runtime has no " +
                "controller bound on this machine."
        const val REMOTE_NOT_WIRED =
            "Remote training targets are not wired into this build yet."
    }
}

/**
 * Resolves the training seams from the active Koin graph once per composition.
 * Missing bindings resolve to null or a default and never throw.
 */
@Composable
fun rememberTrainingEnvironment(hubLookup: HubLookup? = null): TrainingEnvironment = remember(hubLookup) {
    // Rebuilt only when hubLookup changes. Otherwise the Koin lookups run once per composition.
    // Each lookup is wrapped because `get` throws when Koin is not started or a type is unbound.
    TrainingEnvironment(
        platform = runCatching { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<PlatformCapabilities>() }.getOrNull()
            ?: PlatformCapabilities.Wasm,
        local = runCatching { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<TrainingController>() }.getOrNull(),
        targets = runCatching { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<TrainingTargetsStore>() }.getOrNull(),
        remoteClients = runCatching { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<RemoteTrainingClients>() }.getOrNull(),
        registry = runCatching { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<LocalModelRegistry>() }.getOrNull()
            ?: NoopLocalModelRegistry,
        fileSystem = runCatching { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<FileSystem>() }.getOrNull(),
        credentials = runCatching { KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get<CredentialStorage>() }.getOrNull(),
        hubLookup = hubLookup,
    )
}
