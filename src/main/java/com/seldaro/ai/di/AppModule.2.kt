package com.seldaro.ai.di

import com.seldaro.ai.viewmodel.AgentViewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.mp.KoinPlatform

// Reports the agent's active private mode; false when AgentViewModel cannot be resolved.
private fun aiModuleActivePrivateMode(): Boolean =
    runCatching { KoinPlatform.getKoin().get<AgentViewModel>().activePrivateMode }.getOrDefault(false)

val hostedProviderModule: Module = module {
    single { com.seldaro.ai.ai.SeldaroHostedProvider(get(), get()) }
}

// The ConversationEmbeddingIndexer needs the active business id, read from BusinessRepository.
val indexerModule: Module = module {
    single { com.seldaro.ai.indexer.EmbeddingIndexer(get(), get(), get(), get()) }
    single { com.seldaro.ai.indexer.SemanticSearch(get(), get(), get()) }
    // Uses the dedicated 'conversation_embeddings' registry.
    single {
        // The lambda runs on each call, so the id follows the current business instead of being
        // fixed when this single is created.
        com.seldaro.ai.indexer.ConversationEmbeddingIndexer(
            get(), get(named("conversation_embeddings")), get(),
        ) { get<com.seldaro.business.feature.business.repository.BusinessRepository>().myBusiness.value.id }
    }
    // Must use the same qualifier as the indexer to read what it writes.
    single { com.seldaro.ai.agent.ConversationRetriever(get(), get(named("conversation_embeddings"))) }
    // getOrNull lets FileIndexer be built with no embedding when none is bound.
    single { com.seldaro.ai.indexer.FileIndexer(get(), get(), embedding = getOrNull()) }
    single { com.seldaro.ai.indexer.GitAnalyzer(get()) }
    single { com.seldaro.ai.indexer.LearnFromPr(get(), get()) }
    // Binds the existing shared registry, so injected and direct users see one instance.
    single { com.seldaro.ai.indexer.IndexStalenessRegistry.shared }
}

val mcpModule: Module = module {
    single { McpServerManager(get(), get()) }
    single { McpToolExecutor(get(), get(), get()) }
}
