package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.commands.CommandRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.platform.NoopServerControl
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerHealthRegistryImpl
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.telemetry.TelemetryImpl
import com.seldaro.ai.workspace.WorkspaceState
import org.koin.core.module.Module
import org.koin.dsl.module

const val CONVERSATION_EMBEDDINGS = "conversation_embeddings"
const val PREF_STAGE_EDITS = "stage_edits_for_review"
private const val SELDARO_API_HOST = "api.service.example"

/**
 * Each single is built once per Koin container, on first lookup unless eager creation is
 * requested, and then shared by every get().
 */
val dataModule: Module = module {
    // Database built from the platform driver factory.
    single<SeldaroDatabase> { createDatabase(get()) }
    // Full-text and vector search indexes, and the repository over the database.
    single<FtsSetup> { FtsSetup() }
    single<VectorIndex> { VectorIndex() }
    // Each get() is resolved by the type of the matching constructor parameter, so its two
    // dependencies need bindings of distinct types.
    single<AppDataRepository> { AppDataRepositoryImpl(get(), get()) }

    // Cross-platform key-value store.
    single<Settings> { Settings() }

    // Server-runtime health registry.
    single<ServerHealthRegistry> { ServerHealthRegistryImpl() }

    // Server start/stop control; bound to a no-op here.
    single<ServerControl> { NoopServerControl() }

    // Telemetry, using the shared HTTP client and settings.
    single<Telemetry> { TelemetryImpl(get(), get()) }

    // Command shortcuts and workspace state.
    single<CommandRegistry> { CommandRegistry(get()) }
    single<WorkspaceState> { WorkspaceState(get()) }

}

/**
 * Passing this lets each lambda register its definitions straight into this Module.
 */
val aiModule: Module = module { aiModuleLambda(this) }
val hostedProviderModule: Module = module { hostedProviderModuleLambda(this) }
val indexerModule: Module = module { indexerModuleLambda(this) }
val mcpModule: Module = module { mcpModuleLambda(this) }
val integrationsModule: Module = module { integrationsModuleLambda(this) }
val engineModule: Module = module { engineModuleLambda(this) }
val knowledgeModule: Module = module { knowledgeModuleLambda(this) }
val subscriptionModule: Module = module { subscriptionModuleLambda(this) }
val meshModule: Module = module { meshModuleLambda(this) }
val agentModule: Module = module { agentModuleLambda(this) }
val packsModule: Module = module { packsModuleLambda(this) }
val toolCatalogModule: Module = module { toolCatalogModuleLambda(this) }
val marketplaceModule: Module = module { marketplaceModuleLambda(this) }
val viewModelModule: Module = module { viewModelModuleLambda(this) }
val orgPolicyModule: Module = module { orgPolicyModuleLambda(this) }
val adminModule: Module = module { adminModuleLambda(this) }
val commerceModule: Module = module { commerceModuleLambda(this) }
