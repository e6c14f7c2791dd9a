/*
 * Exposes ten fixed built-in resources and the PromptRegistry prompts as ContextResource and
 * ContextPrompt descriptors, all tagged with one first-party provider identity. Descriptors hold
 * closures instead of content. Each resource's read lambda calls McpResourceProvider.readResource
 * with its URI, and each prompt's render lambda calls PromptRegistry.getPrompt with its name.
 * Nothing is loaded until a caller invokes those lambdas. listResources merges the static seed
 * with whatever the live provider lists: seed entries come first, and provider entries whose URI
 * equals a seed URI are dropped. Aliases come per URI from
 * McpResourceProviderImpl.Uris.legacyAliasOf.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ProviderOrigin
import com.seldaro.ai.agent.ToolProviderIdentity
import com.seldaro.ai.agent.ToolTrustTier

// ── McpResourceProvider → ContextResource ──────────────────────────────────────
/**
 * Built-in context source.
 *
 * Adapts the existing McpResourceProvider and PromptRegistry into the
 * ContextSource interface.
 *
 * This source registers the 10 global resources that every new session starts with,
 * and delegates reads to the McpResourceProvider.
 */
class BuiltinContextSource(
    private val resources: McpResourceProvider,
    private val prompts: PromptRegistry
) : ContextSource {

    /**
     * Both values come from companion constants, and the same ID also serves as providerId in
     * PROVIDER.
     */
    override val id          = ID
    override val priority    = PRIORITY

    // Metadata for the 10 global resources (stable list, no runtime discovery needed).
    // The `content` lambda defers to McpResourceProvider.readResource(uri), so the
    // canonical read path is still exercised.
    private data class GlobalResourceMetadata(
        val uri: String,
        val name: String,
        val description: String,
        val mimeType: String
    ) {
        /**
         * Captures the provider and uri in the read lambda, so readResource runs only when read is
         * invoked. setOfNotNull turns a null legacy alias into an empty alias set.
         */
        fun toContextResource(provider: McpResourceProvider) = ContextResource(
            uri = uri, name = name, description = description, mimeType = mimeType,
            provider = PROVIDER,
            aliases = setOfNotNull(McpResourceProviderImpl.Uris.legacyAliasOf(uri)),
            read = { provider.readResource(uri) }
        )
    }

    /** The baseline set of global resources. */
    override fun seedResources(): List<ContextResource> =
        GLOBAL_METADATA.map { it.toContextResource(resources) }

    /**
     * Seed resources plus everything the live provider advertises beyond the
     * seed baseline (no content loaded here — that is lazy via each entry's
     * `content` lambda => readResource()).
     */
    override suspend fun listResources(): List<ContextResource> {
        // seedResources builds fresh descriptors from GLOBAL_METADATA on each call, before the
        // live provider is queried.
        val seed = seedResources()
        // The filter below checks each provider URI against this set. It matches exact URI strings
        // only, and aliases take no part in the check.
        val seedUris = seed.mapTo(HashSet()) { it.uri }
        val extra = resources.listResources()
            .filter { it.uri !in seedUris }
            .map { resource ->
                ContextResource(
                    uri = resource.uri,
                    name = resource.name,
                    description = resource.description ?: "",
                    mimeType = resource.mimeType ?: "text/plain",
                    provider = PROVIDER,
                    aliases = setOfNotNull(McpResourceProviderImpl.Uris.legacyAliasOf(resource.uri)),
                    read = { resources.readResource(resource.uri) }
                )
            }
        // The ten seed descriptors come first, followed by the extras in the order the provider
        // listed them.
        return seed + extra
    }

    /** Baseline prompts from PromptRegistry. */
    override fun seedPrompts(): List<ContextPrompt> =
        prompts.listPrompts().map { prompt ->
            ContextPrompt(
                name = prompt.name,
                description = prompt.description,
                arguments = prompt.arguments,
                category = prompt.category,
                provider = PROVIDER,
                render = { args -> prompts.getPrompt(prompt.name, args) }
            )
        }

    companion object {
        /**
         * Also used as providerId in PROVIDER, so descriptors and the source share one identifier.
         */
        const val ID       = "builtin-context"
        const val PRIORITY = 100

        // The ToolProviderIdentity this source's descriptors advertise.
        val PROVIDER = ToolProviderIdentity(
            providerId  = ID,
            displayName = "Seldaro AI",
            tier        = ToolTrustTier.FirstPartyBuiltin,
            origin     = ProviderOrigin.BUILTIN
        )

        private val U = McpResourceProviderImpl.Uris

        /**
         * The order of this list is the order seedResources returns. These ten URIs also decide
         * which provider resources listResources treats as duplicates.
         */
        private val GLOBAL_METADATA = listOf(
            GlobalResourceMetadata(
                "seldaro://project/overview",
                "Project Overview",
                "Summary of all indexed projects with file counts, languages, and symbols",
                "text/plain"
            ),
            GlobalResourceMetadata(
                "seldaro://project/files",
                "Project Files",
                "Complete listing of all indexed files with paths, languages, and symbol counts",
                "text/plain"
            ),
            GlobalResourceMetadata(
                "seldaro://project/symbols",
                "Symbol Index",
                "Index of all top-level symbols (classes, functions, interfaces) across the codebase",
                "text/plain"
            ),
            GlobalResourceMetadata(
                "seldaro://session/context",
                "Session Context",
                "Current context store entries for the active session, including decisions, findings, and notes",
                "text/markdown"
            ),
            GlobalResourceMetadata(
                "seldaro://project/stats",
                "Project Stats",
                "Aggregate statistics: total files, lines, top languages, symbol count, and last indexed timestamp",
                "application/json"
            ),
            GlobalResourceMetadata(
                "seldaro://project/architecture",
                "Architecture Overview",
                "Top-level packages/modules, key dependency relationships, and main entry points",
                "text/markdown"
            ),
            GlobalResourceMetadata(
                "seldaro://project/git-status",
                "Git Status",
                "Current git working-tree status (--porcelain) and last 10 commits (--oneline)",
                "text/plain"
            ),
            GlobalResourceMetadata(
                "seldaro://project/dependencies",
                "Project Dependencies",
                "Parsed dependency declarations from build files (gradle, package.json, Cargo.toml, etc.)",
                "application/json"
            ),
            GlobalResourceMetadata(
                "seldaro://session/tasks",
                "Current Session Tasks",
                "Active tasks and their status for the current session",
                "application/json"
            ),
            GlobalResourceMetadata(
                "seldaro://project/outline",
                "Project Code Outline",
                "High-level structural outline of the project: packages, key classes, and their public APIs",
                "text/markdown"
            )
        )
    }
}
