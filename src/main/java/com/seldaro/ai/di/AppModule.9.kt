package com.seldaro.ai.di

import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.auth.di.authModule
import com.seldaro.business.di.businessModule
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

// App-wide Koin wiring. Each layer exposes a module; [appModules] lists them
// in the order the app loads them.

private val dataModule = module(createdAtStart = false, moduleDeclaration = ::dataModuleConfig)

/** AI layer — provider registry, embedding services, and the default facades. */
private val aiModule = module(createdAtStart = false, moduleDeclaration = ::aiModuleConfig)

/** Hosted inference — one managed endpoint (not one-per-model); the admin
 *  curates the model ids reachable through it via routing rules. */
private val hostedProviderModule = module(createdAtStart = false, moduleDeclaration = ::hostedProviderModuleConfig)

/** Registers [com.seldaro.ai.indexer.IndexerService] as a Koin singleton. */
private val indexerModule = module(createdAtStart = false, moduleDeclaration = ::indexerModuleConfig)

/** MCP integration service. */
private val mcpModule = module(createdAtStart = false, moduleDeclaration = ::mcpModuleConfig)

/** Integrations — credential-gated [com.seldaro.sdk.Tool] sources beside MCP. */
private val integrationsModule = module(createdAtStart = false, moduleDeclaration = ::integrationsModuleConfig)

/** Engine layer — local-model download/load controller. */
private val engineModule = module(createdAtStart = false, moduleDeclaration = ::engineModuleConfig)

/** Knowledge layer — local-first embeddings + knowledge bases. */
private val knowledgeModule = module(createdAtStart = false, moduleDeclaration = ::knowledgeModuleConfig)

/** Subscription layer — server-side verifiers, per-platform
 *  [com.seldaro.ai.subscription.PurchaseManager] actuals, and the
 *  counting [com.seldaro.ai.subscription.MeteredAIService]. */
private val subscriptionModule = module(createdAtStart = false, moduleDeclaration = ::subscriptionModuleConfig)

/** Mesh layer — seed peer discovery + device mint against the platform. */
private val meshModule = module(createdAtStart = false, moduleDeclaration = ::meshModuleConfig)

/**
 * Agent service — must sit below every module that contributes an
 * `AIService`, `KnowledgeService`, or `SubscriptionStatusProvider`.
 */
private val agentModule = module(createdAtStart = false, moduleDeclaration = ::agentModuleConfig)

/**
 * Pre-built agent definitions ([com.seldaro.ai.agent.pack.AgentPackService]).
 * Depends on [agentModule] (for [com.seldaro.ai.agent.AgentService]) and on
 * the data module; listed after both in [appModules].
 */
private val packsModule = module(createdAtStart = false, moduleDeclaration = ::packsModuleConfig)

/** Tool catalog ([com.seldaro.ai.tool.catalog.ToolCatalogService]) —
 *  enumerates the platform's tool registry + resources for per-agent
 *  attachment selection. Listed below [authModule]/[businessModule] in
 *  [appModules]. */
private val toolCatalogModule = module(createdAtStart = false, moduleDeclaration = ::toolCatalogModuleConfig)

/** Marketplace ([com.seldaro.ai.marketplace.MarketplaceService]) — lists /
 *  installs / publishes third-party tool bundles + Wasm components. */
private val marketplaceModule = module(createdAtStart = false, moduleDeclaration = ::marketplaceModuleConfig)

/** feature:* view-models. */
private val viewModelModule = module(createdAtStart = false, moduleDeclaration = ::viewModelModuleConfig)

/**
 * Org policy ([com.seldaro.ai.policy.OrgPolicyManager]) — tenant config +
 * local/direct-provider dispatch. Depends on [CredentialStorage],
 * [HttpClient], [AIProviderRegistry] and the [AutoRouter] — all from sibling
 * modules — so it's listed in [appModules] after them. The manager is created
 * at start; its dependencies are resolved lazily on first use.
 */
val orgPolicyModule = module(createdAtStart = false) {
    // This single overrides the module's createdAtStart = false, so the manager is built eagerly
    // when Koin starts. The lazy wrappers below keep that eager build from resolving its four
    // dependencies at startup.
    single(createdAtStart = true) {
        // Each lazy runs its get once, on first access of its value, and caches the result. If a
        // get throws, that access fails and the next access tries again, because Kotlin's lazy
        // does not cache exceptions.
        OrgPolicyManager(
            secrets = lazy { get<CredentialStorage>() },
            httpClient = lazy { get<HttpClient>() },
            providers = lazy { get<AIProviderRegistry>() },
            autoRouter = lazy { get<AutoRouter>() },
        )
    }
}

/** Provider Gateway catalog ([GatewayCatalogService]): admin-published
 *  models + provider tiers. Depends on [CredentialStorage] + [HttpClient]. */
val adminModule = module(createdAtStart = false) {
    // This single is built on first request, not at start. Its dependencies are resolved at that
    // point, so a missing CredentialStorage or HttpClient fails the first lookup of
    // GatewayCatalogService.
    single {
        GatewayCatalogService(
            secrets = get<CredentialStorage>(),
            httpClient = get<HttpClient>(),
        )
    }
}

/** Commerce agent ([CommerceAgentService]) — the Trusted-Fulfillment
 *  advisory surface. Depends on [CredentialStorage] + [HttpClient]. */
val commerceModule = module(createdAtStart = false) {
    // Like adminModule, this is built and its dependencies resolved on first request rather than
    // at start.
    single {
        CommerceAgentService(
            secrets = get<CredentialStorage>(),
            httpClient = get<HttpClient>(),
        )
    }
}

/**
 * A new list is built on each call, and platformModule() is invoked each time. The list order is
 * the load order. In Koin, a later definition of the same type replaces an earlier one unless
 * overriding is disabled, so reordering entries can change which binding wins.
 */
fun appModules(): List<Module> =
    listOf(
        // Cloud auth + business (tenant core).
        authModule,
        businessModule,
        dataModule,
        // Hosted inference, then the rest of the AI layer.
        hostedProviderModule,
        aiModule,
        engineModule,
        indexerModule,
        mcpModule,
        integrationsModule,
        knowledgeModule,
        subscriptionModule,
        // Mesh — peer source for the primary router.
        meshModule,
        agentModule,
        // Pre-built agent definitions — after agentModule and dataModule.
        packsModule,
        // Tool/resource catalog — below authModule/businessModule.
        toolCatalogModule,
        // Third-party tool marketplace (tool bundles + Wasm components).
        marketplaceModule,
        // Org policy — tenant config + local/direct-provider routing.
        orgPolicyModule,
        // Provider Gateway — admin-controlled models + tier clients.
        adminModule,
        // Commerce agent — the Trusted-Fulfillment advisory surface.
        commerceModule,
        viewModelModule,
        platformModule(),
    )
