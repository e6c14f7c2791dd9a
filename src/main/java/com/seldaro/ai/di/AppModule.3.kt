package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.ai.ai.LocalSpecialistRouter
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.localModelsDir
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.engine.NoopLocalModelManager
import com.seldaro.ai.engine.SmartContextBuilder
import com.seldaro.ai.integrations.AIClientConfigWriter
import com.seldaro.ai.integrations.AIClientDetector
import com.seldaro.ai.integrations.createAIClientConfigWriter
import com.seldaro.ai.integrations.createAIClientDetector
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.business.feature.business.repository.BusinessRepository
import io.ktor.client.HttpClient
import org.koin.dsl.module

// ─── Engine layer ──────────────────────────────────────────────────────────────

/** Engine client, ML provider, prompt/context builders, model manager and download controller. */
val engineModule = module {
    single { EngineClient() }
    single { LocalMLProvider(get()) }
    single { FIMPromptBuilder() }
    single { SmartContextBuilder(get()) }

    // The model manager is bound to a no-op implementation; the download controller
    // resolves the models directory from the platform provider when one is available.
    single<LocalModelManager> { NoopLocalModelManager() }
    single {
        // PlatformProvider and LicenseAcceptanceStore are looked up with getOrNull, so this
        // definition still resolves when neither is bound. Without a platform, modelsDir falls
        // back to an empty string through orEmpty.
        val platform = getOrNull<PlatformProvider>()
        // Unlike the lookups around it, get fails resolution when no LocalModelManager is bound.
        // Here it receives the no-op binding above.
        val manager = get<LocalModelManager>()
        val licenseStore = getOrNull<LicenseAcceptanceStore>()
        ModelDownloadController(
            manager = manager,
            licenseStore = licenseStore,
            modelsDir = platform?.localModelsDir().orEmpty()
        )
    }

    // Local specialist router backed by the download controller's installed set.
    single { LocalSpecialistRouter(get<ModelDownloadController>().installed) }
}

val integrationsModule = module {
    single<AIClientDetector> { createAIClientDetector() }
    single<AIClientConfigWriter> { createAIClientConfigWriter() }
}

/**
 * Wires the [KnowledgeSyncService], which reads the current business id
 * from [BusinessRepository] on demand.
 */
val knowledgeModule = module {
    single {
        // The repository is resolved once, when the singleton is built. The lambda reads
        // myBusiness.value on every call, so a later business change is seen without rebuilding
        // the service.
        val repository = get<BusinessRepository>()
        KnowledgeSyncService(
            get<AppDataRepository>(),
            get<CredentialStorage>(),
            get<HttpClient>(),
            get<Settings>(),
        ) { repository.myBusiness.value.id }
    }
}

val subscriptionModule = module {
    single { SubscriptionManager(get()) }
}
