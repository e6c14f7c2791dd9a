/*
 * Browses, installs and removes marketplace agents and domain packs. Browse fetches published
 * templates through the injected listRemote function and turns each one into a listing row.
 * Install checks a template's JSON payload and writes it, plus provenance, into a per-kind
 * directory under the home directory; uninstall deletes that file. Each operation updates one
 * shared MarketplaceState flow, and install and uninstall also reload the matching registry and
 * re-stamp installed versions onto the current listings. The remote functions default to top-level
 * wrappers that turn ComputeTemplateNetwork calls into Result values, so tests can pass in fakes.
 */
package com.seldaro.ai.marketplace

import com.seldaro.ai.agent.AgentDefinition
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.userHomeDirectory
import com.seldaro.compute.feature.template.model.ComputeTemplate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.network.ComputeTemplateNetwork

/**
 * Marketplace for AgentDefinitions and DomainPacks.
 *
 * Browsing and remote install go through the template-marketplace bridges
 * (`sdkListMarketplaceTemplates`, `sdkInstallTemplate`), with the agent/pack payload carried
 * as the template's opaque `payloadJson`. Install itself is local: validate the payload,
 * report the install, materialize `~/.seldaro/{agents,packs}/<id>.json` and reload the registry.
 *
 * Install trust model: the payload is untrusted. It is validated before anything touches
 * disk — parse, Agent: [AgentDefinition] via the `ignoreUnknownKeys` Json + id/displayName/
 * systemPrompt non-blank; Pack: [DomainPackManifest] + id/displayName non-blank + every tool
 * name prefixed `<domain>_`. Built-in ids can never be overwritten.
 */
public class MarketplaceService(
    private val agentRegistry: AgentRegistry,
    private val packRegistry: PackRegistry,
    private val fileSystem: FileSystem,
    private val homeDirectory: () -> String? = { userHomeDirectory() },
    private val listRemote: suspend (kind: String, taskTag: String?) -> Result<List<ComputeTemplate>> =
        ::sdkListMarketplaceTemplates,
    private val installRemote: suspend (templateId: String) -> Result<ComputeTemplate> =
        ::sdkInstallTemplate,
    private val onPacksChanged: () -> Unit = {},
) {
    // Browse replaces this state wholesale, while refreshInstalledState only rewrites
    // installedVersion on listings that are already present.
    private val _state = MutableStateFlow(MarketplaceState())
    public val state: StateFlow<MarketplaceState> = _state.asStateFlow()

    // Shared by install and toListing. ignoreUnknownKeys lets payloads carry extra fields, such as
    // the provenance key written by install, without failing typed decoding; isLenient relaxes
    // JSON syntax rules.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Fetch the published templates of [kind], decode each into a [MarketplaceListing].
     * A fetch failure lands on [MarketplaceState.error] — the list is cleared, never half-stale.
     */
    public suspend fun browse(kind: MarketplaceKind, query: String? = null) {
        // Records kind before the fetch, so refreshInstalledState later re-stamps versions for the
        // kind being browsed.
        _state.value = _state.value.copy(isLoading = true, error = null, kind = kind)
        // A blank or whitespace-only query is sent as null. Results are filtered again by kind, so
        // templates of other kinds returned by the server never become listings.
        listRemote(kind.wire, query?.takeIf(String::isNotBlank)).fold(
            onSuccess = { templates ->
                val listings = templates.filter { it.kind == kind.wire }.map { toListing(it, kind) }
                _state.value = MarketplaceState(isLoading = false, listings = listings, kind = kind)
            },
            onFailure = { error ->
                Logger.w("MarketplaceService", "browse(${kind.wire}) failed: ${error.message}")
                _state.value = MarketplaceState(
                    isLoading = false,
                    error = "Marketplace is unavailable right now — " +
                        (error.message ?: "the server may not support it yet."),
                    listings = emptyList(),
                    kind = kind,
                )
            },
        )
    }

    /**
     * Validate [template]'s payload and write `~/.seldaro/{agents,packs}/<id>.json`, then
     * reload the registry and re-stamp the browse listings' install status. When the
     * listing carries no payload, the template is pulled remotely (which also reports the
     * install); otherwise the install is reported after the directory is created, and a
     * failed report does NOT abort the install. Returns the installed id.
     */
    public suspend fun install(template: ComputeTemplate): Result<String> {
        // Without a listing payload, pull the template remotely; the listing copy is the
        // fallback. Neither source is trusted — both are validated below.
        val fetched = if (template.payloadJson.isNullOrBlank()) {
            // A failed pull yields null here, so the listing copy is used instead. Since its
            // payload is blank, install then ends in PayloadMissing, unless its kind is already
            // not installable.
            installRemote(template.templateId).getOrNull()
        } else {
            // When the listing has a payload, no network call happens yet. fetched stays null, and
            // that later triggers the separate install report.
            null
        }
        val details = fetched ?: template
        // The kind comes from the template actually used, not from the browsed tab. Any kind
        // string other than the two wire values fails before the payload is parsed.
        val kind = when (details.kind) {
            MarketplaceKind.Agent.wire -> MarketplaceKind.Agent
            MarketplaceKind.Pack.wire -> MarketplaceKind.Pack
            else -> return Result.failure(
                MarketplaceInstallException.PayloadInvalid(
                    details.templateId,
                    "kind '${details.kind}' is not installable here",
                ),
            )
        }
        // A null or blank payload fails with PayloadMissing. This is the result when neither the
        // listing nor the remote pull supplied one.
        val payload = details.payloadJson?.takeIf(String::isNotBlank)
            ?: return Result.failure(MarketplaceInstallException.PayloadMissing(details.templateId))
        val payloadObject = try {
            // Parsing to a generic JsonObject first keeps every raw field, so the written file is
            // the payload as published plus provenance, not a re-serialized typed model. A JSON
            // array or primitive returns PayloadInvalid.
            json.parseToJsonElement(payload) as? JsonObject
                ?: return Result.failure(
                    MarketplaceInstallException.PayloadInvalid(
                        details.templateId,
                        "payload is not a JSON object",
                    ),
                )
        } catch (e: Exception) {
            // Any parse exception becomes PayloadInvalid carrying the parser message, and nothing
            // is written.
            return Result.failure(
                MarketplaceInstallException.PayloadInvalid(
                    details.templateId,
                    e.message ?: "unparseable JSON",
                ),
            )
        }

        // Trust boundary — everything below this point must have been proven safe
        // against the payload alone.
        val (id, version) = when (kind) {
            MarketplaceKind.Agent -> {
                val definition = try {
                    // Decoding the already parsed object checks its shape against AgentDefinition.
                    // Unknown keys are ignored only for this check, since payloadObject itself is
                    // what gets written.
                    json.decodeFromJsonElement(AgentDefinition.serializer(), payloadObject)
                } catch (e: Exception) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            details.templateId,
                            e.message ?: "not a valid agent definition",
                        ),
                    )
                }
                // Typed decoding accepts empty strings, so the three required fields are checked
                // separately; whitespace-only values also count as blank.
                if (definition.id.isBlank() ||
                    definition.displayName.isBlank() ||
                    definition.systemPrompt.isBlank()
                ) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            details.templateId,
                            "id/displayName/systemPrompt must be non-blank",
                        ),
                    )
                }
                // Only a built-in with the same id blocks the install. An existing non-builtin
                // install with that id is not rejected here, and its file path is reused.
                if (agentRegistry.list().any { it.isBuiltin && it.id == definition.id }) {
                    return Result.failure(MarketplaceInstallException.BuiltinCollision(definition.id))
                }
                // The id names the output file; the version goes into provenance and the log line.
                definition.id to definition.version
            }
            MarketplaceKind.Pack -> {
                val manifest = try {
                    json.decodeFromJsonElement(DomainPackManifest.serializer(), payloadObject)
                } catch (e: Exception) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            details.templateId,
                            e.message ?: "not a valid pack manifest",
                        ),
                    )
                }
                if (manifest.id.isBlank() || manifest.displayName.isBlank()) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            details.templateId,
                            "id/displayName must be non-blank",
                        ),
                    )
                }
                // Worked example: domain "sales" gives the prefix "sales_", so a tool named
                // "sales_lookup" passes, while "lookup" or "salesLookup" is collected as stray.
                val prefix = "${manifest.domain}_"
                // Every offending name is gathered, so the exception lists all stray tools rather
                // than only the first.
                val stray = manifest.tools.map { it.name }.filter { !it.startsWith(prefix) }
                if (stray.isNotEmpty()) {
                    return Result.failure(
                        MarketplaceInstallException.PackNamespaceViolation(manifest.id, stray),
                    )
                }
                // Same built-in check as for agents, against the pack registry.
                if (packRegistry.list().any { it.isBuiltin && it.id == manifest.id }) {
                    return Result.failure(MarketplaceInstallException.BuiltinCollision(manifest.id))
                }
                manifest.id to manifest.version
            }
        }
        // Runs after the kind-specific checks because the id is known only after decoding. It
        // stops the id from adding separators or dot segments to the path built below; for
        // example, "../x" and "a/b" are both rejected.
        if (!isFileNameSegment(id)) {
            return Result.failure(
                MarketplaceInstallException.PayloadInvalid(
                    details.templateId,
                    "id '$id' must be a single file name",
                ),
            )
        }

        // A missing home directory and a failed createDirectories both surface as
        // UnsupportedPlatform. Both happen before the install is reported, so such a platform
        // never reports.
        val home = homeDirectory()
            ?: return Result.failure(MarketplaceInstallException.UnsupportedPlatform())
        val dir = installDir(home, kind)
        if (!fileSystem.createDirectories(dir)) {
            return Result.failure(MarketplaceInstallException.UnsupportedPlatform())
        }

        // A remote pull above already reported the install; otherwise report it now.
        if (fetched == null) {
            // A failed report is only logged and the file is still written. The count is reported
            // before the write, so a later write failure still leaves it reported.
            installRemote(details.templateId).onFailure { error ->
                Logger.w(
                    "MarketplaceService",
                    "Install count not reported for ${details.templateId}: ${error.message}",
                )
            }
        }

        // Provenance is nested under one underscore-prefixed key next to the payload's own fields.
        val provenance = buildJsonObject {
            put("templateId", details.templateId)
            put("version", version)
            // installedAt is the template's publishedAt, falling back to its updatedAt.
            put("installedAt", details.publishedAt ?: details.updatedAt)
            put("source", "marketplace")
        }
        // There is one file per id, so reinstalling the same id targets the same path.
        val path = "$dir/$id.json"
        try {
            // Provenance is added under PROVENANCE_KEY. If the payload already has that key, map
            // plus replaces its value with this object. Write exceptions become WriteFailed, and
            // the registry is not reloaded.
            fileSystem.writeFile(path, JsonObject(payloadObject + (PROVENANCE_KEY to provenance)).toString())
        } catch (e: Exception) {
            return Result.failure(
                MarketplaceInstallException.WriteFailed(path, e.message ?: "write failed"),
            )
        }

        // Registries reload only after a successful write. onPacksChanged fires after
        // packRegistry.reload, so listeners see the new pack set.
        when (kind) {
            MarketplaceKind.Agent -> agentRegistry.reload()
            MarketplaceKind.Pack -> {
                packRegistry.reload()
                onPacksChanged()
            }
        }
        Logger.i("MarketplaceService", "Installed ${kind.wire} '$id' ($version) from template ${details.templateId}")
        // Updates installedVersion on the shown listings, so installed status changes without
        // another browse.
        refreshInstalledState()
        return Result.success(id)
    }

    /** Delete an installed JSON and reload the registry. Built-ins are never deletable. */
    public suspend fun uninstall(id: String, kind: MarketplaceKind): Result<Unit> {
        // An id missing from the registry yields null, which is not treated as built-in, so the
        // request goes on to file deletion.
        val isBuiltin = when (kind) {
            MarketplaceKind.Agent -> agentRegistry.get(id)?.isBuiltin
            MarketplaceKind.Pack -> packRegistry.get(id)?.isBuiltin
        }
        if (isBuiltin == true) {
            // BuiltinCollision doubles as the refusal to remove a built-in.
            return Result.failure(MarketplaceInstallException.BuiltinCollision(id))
        }
        val home = homeDirectory()
            ?: return Result.failure(MarketplaceInstallException.UnsupportedPlatform())
        val path = "${installDir(home, kind)}/$id.json"
        // The path is built first only so the error can name it. An id that is not a single file
        // name returns before any file operation.
        if (!isFileNameSegment(id)) {
            return Result.failure(
                MarketplaceInstallException.WriteFailed(path, "no installed file for '$id'"),
            )
        }
        val deleted = try {
            fileSystem.deleteFile(path)
        } catch (e: Exception) {
            return Result.failure(
                MarketplaceInstallException.WriteFailed(path, e.message ?: "delete failed"),
            )
        }
        // A false return from deleteFile gives the same WriteFailed message as an invalid id, and
        // the registry is not reloaded.
        if (!deleted) {
            return Result.failure(
                MarketplaceInstallException.WriteFailed(path, "no installed file for '$id'"),
            )
        }
        // Same reload order as install: the registry first, then onPacksChanged for packs.
        when (kind) {
            MarketplaceKind.Agent -> agentRegistry.reload()
            MarketplaceKind.Pack -> {
                packRegistry.reload()
                onPacksChanged()
            }
        }
        Logger.i("MarketplaceService", "Uninstalled ${kind.wire} '$id'")
        refreshInstalledState()
        return Result.success(Unit)
    }

    /** Installed NON-builtin ids → versions for [kind], read off the live registries. */
    public fun installedVersions(kind: MarketplaceKind): Map<String, String> = when (kind) {
        // Built-ins are excluded, so a listing whose id matches only a built-in gets a null
        // installedVersion and relies on collidesWithBuiltin instead.
        MarketplaceKind.Agent -> agentRegistry.list()
            .filter { !it.isBuiltin }
            .associate { it.id to it.version }
        MarketplaceKind.Pack -> packRegistry.list()
            .filter { !it.isBuiltin }
            .associate { it.id to it.version }
    }

    /** True when [id] names a single file inside the install directory. */
    private fun isFileNameSegment(id: String): Boolean =
        id != "." && id != ".." && id.none { it == '/' || it == '\\' || it == '\u0000' }

    // Install and uninstall both derive paths from this, so they agree on where a given id lives.
    private fun installDir(home: String, kind: MarketplaceKind): String = when (kind) {
        MarketplaceKind.Agent -> "$home/.seldaro/agents"
        MarketplaceKind.Pack -> "$home/.seldaro/packs"
    }

    /** Decode [template]'s payloadJson as the right kind into a listing row. */
    private fun toListing(template: ComputeTemplate, kind: MarketplaceKind): MarketplaceListing {
        // A missing payload gives a row with payloadError and no payloadId, so
        // refreshInstalledState leaves its installedVersion null.
        val payload = template.payloadJson?.takeIf(String::isNotBlank)
            ?: return MarketplaceListing(
                template = template,
                kind = kind,
                payloadError = "No payload published",
            )
        return try {
            when (kind) {
                MarketplaceKind.Agent -> {
                    // Unlike install, this decodes the string directly and applies none of the
                    // non-blank, namespace or file-name checks. A listing can therefore show a
                    // payload that install later rejects.
                    val agent = json.decodeFromString(AgentDefinition.serializer(), payload)
                    MarketplaceListing(
                        template = template,
                        kind = kind,
                        payloadId = agent.id,
                        payloadVersion = agent.version,
                        agentDefinition = agent,
                        installedVersion = installedVersions(kind)[agent.id],
                        collidesWithBuiltin = agentRegistry.list()
                            .any { it.isBuiltin && it.id == agent.id },
                    )
                }
                MarketplaceKind.Pack -> {
                    val manifest = json.decodeFromString(DomainPackManifest.serializer(), payload)
                    MarketplaceListing(
                        template = template,
                        kind = kind,
                        payloadId = manifest.id,
                        payloadVersion = manifest.version,
                        packManifest = manifest,
                        installedVersion = installedVersions(kind)[manifest.id],
                        collidesWithBuiltin = packRegistry.list()
                            .any { it.isBuiltin && it.id == manifest.id },
                    )
                }
            }
        } catch (e: Exception) {
            // A malformed published payload renders as a row with the reason inline
            // instead of failing the whole browse.
            Logger.w("MarketplaceService", "Unparseable ${kind.wire} payload on template ${template.templateId}: ${e.message}")
            MarketplaceListing(
                template = template,
                kind = kind,
                payloadError = e.message ?: "Unparseable payload",
            )
        }
    }

    /** Re-stamp installed status onto the current listings after an install/uninstall. */
    private fun refreshInstalledState() {
        val current = _state.value
        // An empty list leaves nothing to re-stamp. This includes the state after a failed browse.
        if (current.listings.isEmpty()) return
        // Re-reads versions only for the last browsed kind and looks each listing up by payloadId,
        // so an uninstalled id goes back to null.
        val installed = installedVersions(current.kind)
        _state.value = current.copy(
            listings = current.listings.map { listing ->
                listing.copy(
                    installedVersion = listing.payloadId?.let { installed[it] },
                )
            },
        )
    }

    public companion object {
        /** Key under which install provenance is stored in the installed JSON. */
        public const val PROVENANCE_KEY: String = "_provenance"
    }
}

private const val TAG = "MarketplaceService"

/** Loose dotted-version comparison ("1.0" vs "1.2.3"): the non-numeric suffix of numeric segments is ignored. */
fun compareSemver(a: String, b: String): Int {
    // Worked example: "1.2.3-beta" drops "-beta" to give [1, 2, 3]; "1.2rc" gives [1, 2]; a
    // segment with no leading digits, such as "x", counts as 0.
    fun segments(s: String): List<Int> =
        s.substringBefore('-').substringBefore('+').split('.').map { seg ->
            seg.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }
    val la = segments(a)
    val lb = segments(b)
    // Missing trailing segments count as 0, so "1.0" and "1" compare equal. "1.0" against "1.2.3"
    // stops at index 1, where 0 < 2, and returns a negative value.
    for (i in 0 until maxOf(la.size, lb.size)) {
        val cmp = la.getOrElse(i) { 0 }.compareTo(lb.getOrElse(i) { 0 })
        if (cmp != 0) return cmp
    }
    return 0
}

/**
 * Calls the Result-returning SDK APIs in ComputeTemplateNetwork.
 */
private suspend fun sdkListMarketplaceTemplates(
    kind: String,
    query: String?
): Result<List<ComputeTemplate>> = try {
    // Exceptions from getting the shared network or making the call are caught below and returned
    // as failures, so callers only ever see a Result.
    val network = ComputeTemplateNetwork.shared()
    network.listMarketplaceTemplatesAsync(
        ListMarketplaceComputeTemplatesRequest(kind, query)
    ).fold(
        onSuccess = { response: ListComputeTemplatesResponse ->
            Result.success(response.payload)
        },
        onFailure = { error ->
            Result.failure(error)
        }
    )
} catch (e: Exception) {
    Result.failure(e)
}

/**
 * Besides network failures, a successful response with no template payload is turned into a
 * failure, which install treats like any other failed pull.
 */
private suspend fun sdkInstallTemplate(templateId: String): Result<ComputeTemplate> = try {
    val network = ComputeTemplateNetwork.shared()
    network.installTemplateAsync(
        InstallComputeTemplateRequest(templateId)
    ).fold(
        onSuccess = { response: RetrieveComputeTemplateResponse ->
            val template = response.payload
            if (template != null) {
                Result.success(template)
            } else {
                Result.failure(IllegalStateException("Install returned no template"))
            }
        },
        onFailure = { error ->
            Result.failure(error)
        }
    )
} catch (e: Exception) {
    Result.failure(e)
}
