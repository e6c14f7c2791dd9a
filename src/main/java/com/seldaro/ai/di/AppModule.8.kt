package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.agent.ConversationSummarizer
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.ai.UsageRecorder
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.ai.routing.ConductorTraceStore
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.ConversationEmbeddingIndexer
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.IndexStalenessRegistry
import com.seldaro.ai.indexer.LearnFromPr
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.FileWatcher
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.viewmodel.AgentSessionViewModel
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.EditorViewModel
import com.seldaro.ai.viewmodel.SearchViewModel
import com.seldaro.ai.viewmodel.SettingsViewModel
import com.seldaro.ai.viewmodel.TerminalViewModel
import com.seldaro.ai.workspace.WorkspaceState
import io.ktor.client.HttpClient
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

// View models are factories; AgentViewModel is a singleton so agent state survives screen changes.
val viewModelModule = module {
    // Each get<T>() needs a definition in another loaded module. A missing one surfaces only when
    // this view model is first requested, not when the module loads.
    viewModel { AppViewModel(get<AppDataRepository>(), get<FileIndexer>(), get<FileSystem>(), get<FileWatcher>(), get<LearnFromPr>(), get<Settings>(), get<WorkspaceState>(), get<IndexStalenessRegistry>()) }
    viewModel { SearchViewModel(get<AppDataRepository>(), get<SemanticSearch>(), get<EmbeddingProviderRegistry>(), get<WorkspaceState>()) }

    // Koin resolves definitions lazily, so this store need not be declared before AgentViewModel.
    // As a single, AgentViewModel and any other consumer in this container share one instance.
    single { ConductorTraceStore() }
    // Declared with single rather than viewModel, so Koin builds it once for the container's
    // lifetime. All eighteen dependencies are resolved at that first creation and held from then
    // on.
    single {
        AgentViewModel(
            get<AgentLoop>(),
            get<AIProviderRegistry>(),
            get<ConversationSummarizer>(),
            get<Settings>(),
            get<AutoRouter>(),
            get<SelfVerifier>(),
            get<FileSystem>(),
            get<EditStagingInterceptor>(),
            get<AgentRunStore>(),
            get<AgentRegistry>(),
            get<UsageRecorder>(),
            get<ConductorTraceStore>(),
            get<AppDataRepository>(),
            get<ConversationEmbeddingIndexer>(),
            get<ConversationRetriever>(),
            get<WorkspaceState>(),
            get<ContextPackService>(),
            get<PlatformProvider>(),
        )
    }

    // Factory-scoped like the others here, so each view model owner receives a fresh instance.
    viewModel { AgentSessionViewModel(get<PendingEditsStore>(), get<FileSystem>(), get<Settings>(), get<InlineEditService>()) }
    viewModel { EditorViewModel(get<AppDataRepository>(), get<FileSystem>()) }
    viewModel { SettingsViewModel(get<CredentialStorage>(), get<Settings>(), get<HttpClient>(), get<AIProviderRegistry>()) }
    viewModel { TerminalViewModel(get<ProcessRunner>()) }
}
