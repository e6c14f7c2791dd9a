/*
 * Extension functions on ToolDispatcherImpl turn JSON tool-call arguments into calls on
 * contextStore or repository, then render the outcome as a ToolCallResult. Each handler checks its
 * required string fields first and returns errorResult at the first missing one, so nothing is
 * written until every check passes. The context and entity handlers delegate to contextStore. The
 * decision handlers use repository: recording writes a symbol entity, a rationale entity and a
 * linking relation, while recall follows "touches" edges from a file entity back to commit
 * entities.
 */
package com.seldaro.ai.mcp

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

fun ToolDispatcherImpl.handleStoreContext(arguments: JsonObject?): ToolCallResult {
    if (arguments == null) return errorResult("Missing arguments")
    // Required fields are checked in the order scope, category, content, so only the first missing
    // field is reported.
    val scope = arguments.stringOrNull("scope") ?: return errorResult("scope is required")
    val category = arguments.stringOrNull("category") ?: return errorResult("category is required")
    val content = arguments.stringOrNull("content") ?: return errorResult("content is required")
    // Only primitive elements with non-null content are kept, so nested objects, arrays and JSON
    // nulls inside tags are dropped, and an absent tags key yields an empty list.
    val tags = arguments["tags"]?.jsonArray?.mapNotNull { el -> (el as? JsonPrimitive)?.contentOrNull } ?: emptyList()
    val entry = contextStore.storeContext(scope, category, content, tags)
    // The whole content is stored; only the confirmation text shortens it to its first 100
    // characters.
    return textResult("Stored context [${entry.id}]: ${content.take(100)}")
}

fun ToolDispatcherImpl.handleSearchContext(arguments: JsonObject?): ToolCallResult {
    if (arguments == null) return errorResult("Missing arguments")
    val query = arguments.stringOrNull("query") ?: return errorResult("query is required")
    // Absent scope and category are passed as null, and the limit falls back to 10 when missing or
    // not an integer.
    val entries = contextStore.searchContext(query, arguments.stringOrNull("scope"), arguments.stringOrNull("category"), arguments.intOrNull("limit") ?: 10)
    if (entries.isEmpty()) return textResult("No matching context found.")
    // Each hit renders as "[id] (scope/category) content", with hits separated by a line holding
    // only "---".
    val text = entries.joinToString("\n---\n") { e -> "[${e.id}] (${e.scope}/${e.category}) ${e.content}" }
    return textResult(text)
}

fun ToolDispatcherImpl.handleUpdateContext(arguments: JsonObject?): ToolCallResult {
    if (arguments == null) return errorResult("Missing arguments")
    val id = arguments.stringOrNull("id") ?: return errorResult("id is required")
    // content and status are both optional, and a null return from the store is reported as an
    // unknown id.
    val entry = contextStore.updateContext(id, arguments.stringOrNull("content"), arguments.stringOrNull("status"))
    return if (entry != null) textResult("Updated [${entry.id}]: ${entry.content.take(80)}") else errorResult("Context entry not found: $id")
}

fun ToolDispatcherImpl.handleCreateEntity(arguments: JsonObject?): ToolCallResult {
    if (arguments == null) return errorResult("Missing arguments")
    val name = arguments.stringOrNull("name") ?: return errorResult("name is required")
    val type = arguments.stringOrNull("type") ?: return errorResult("type is required")
    // Observations are filtered the same way as tags in handleStoreContext.
    val observations = arguments["observations"]?.jsonArray?.mapNotNull { el -> (el as? JsonPrimitive)?.contentOrNull } ?: emptyList()
    val entity = contextStore.createEntity(name, type, observations)
    return textResult("Entity '${entity.name}' (${entity.type}): ${entity.observations.size} observations")
}

fun ToolDispatcherImpl.handleRelateEntities(arguments: JsonObject?): ToolCallResult {
    if (arguments == null) return errorResult("Missing arguments")
    val from = arguments.stringOrNull("from") ?: return errorResult("from is required")
    val to = arguments.stringOrNull("to") ?: return errorResult("to is required")
    val relation = arguments.stringOrNull("relation") ?: return errorResult("relation is required")
    val rel = contextStore.relateEntities(from, to, relation)
    // The text shows the relation's own fields, for example "a --[uses]--> b".
    return textResult("${rel.fromEntity} --[${rel.relationType}]--> ${rel.toEntity}")
}

fun ToolDispatcherImpl.handleGetSessionSummary(): ToolCallResult =
    textResult(contextStore.getSessionSummary())

// ── kg-record-decision ──────────────────────────────────────────────────────

/**
 * Records a rationale for a code symbol as a `rationale` entity linked to a
 * `symbol` entity via a `rationale_for` relation.
 *
 * With `share=true`, a team-knowledge sync is requested when sync is enabled;
 * otherwise the returned text notes that the flag was ignored.
 */
suspend fun ToolDispatcherImpl.handleKgRecordDecision(args: JsonObject?): ToolCallResult {
    // A null args map fails this first check, so it is reported as a missing symbol; after this
    // line args is known to be non-null.
    val symbol = args?.stringOrNull("symbol")
        ?: return errorResult("Error: 'symbol' required")
    val decisionSummary = args.stringOrNull("decision_summary")
        ?: return errorResult("Error: 'decision_summary' required")
    val rationale = args.stringOrNull("rationale") ?: return errorResult("Error: 'rationale' required")
    // This second check rejects values that are present but empty or whitespace-only.
    if (symbol.isBlank() || decisionSummary.isBlank() || rationale.isBlank()) {
        return errorResult("Error: 'symbol', 'decision_summary', and 'rationale' must be non-blank")
    }

    // The symbol entity carries no summary or payload; only its returned id is used to build the
    // relation.
    val symbolId = repository.upsertEntity(
        kind = "symbol",
        name = symbol,
        summary = "",
        payload = "",
    )
    // The payload is a JSON object such as {"symbol":"Foo.bar","rationale":"..."}, which keeps the
    // symbol name alongside the rationale.
    val rationalePropertiesJson = buildJsonObject {
        put("symbol", symbol)
        put("rationale", rationale)
    }.toString()
    val rationaleId = repository.upsertEntity(
        kind = "rationale",
        name = decisionSummary,
        summary = decisionSummary,
        payload = rationalePropertiesJson,
    )
    // The edge runs from the rationale to the symbol, so it is found from the symbol's side as an
    // incoming edge.
    repository.addRelation(
        fromId = rationaleId,
        toId = symbolId,
        relation = "rationale_for",
        payload = null,
    )

    // Only a JSON boolean true counts; an absent share key or false leaves the note empty.
    val shareFlagSet = args.booleanOrNull("share") == true
    val shareNote = if (shareFlagSet) {
        // The elvis fallback covers both a null knowledgeSync and a disabled one, since the let
        // block always yields a non-null string.
        knowledgeSync?.takeIf { it.isEnabled() }?.let {
            it.requestSync()
            " Queued for immediate team push."
        } ?: " share=true ignored: team-knowledge sync is off " +
            "(enable \"Sync team knowledge\" in Settings)."
    } else {
        ""
    }
    return textResult(
        "Recorded decision for `$symbol` (rationale entity #$rationaleId → symbol entity #$symbolId).$shareNote",
    )
}

// ── kg-recall-decisions-for-file ────────────────────────────────────────────

/**
 * Lists the most recent commits that `touch` the given file path, using an
 * exact join via `relatedTo(fileEntityId)`.
 */
suspend fun ToolDispatcherImpl.handleRecallDecisionsForFile(args: JsonObject?): ToolCallResult {
    // orEmpty collapses null args, a missing path and an empty path into the same error.
    val filePath = args?.stringOrNull("path").orEmpty()
    if (filePath.isEmpty()) {
        return errorResult("Error: 'path' required")
    }
    // Examples: an absent max gives 5, 0 becomes 1, and 200 becomes 50.
    val maxResults = (args?.intOrNull("max") ?: DEFAULT_MAX_RECALL_RESULTS).coerceIn(1, 50)

    // Find the file entity by exact name.
    val fileEntity = repository.findEntity("file", filePath)
        ?: return textResult("No decisions recorded for `$filePath`. (File hasn't been touched by an ingested commit yet.)")

    val edges = repository.relatedTo(fileEntity.id)
    // Only edges named "touches" that point into this file are kept, and their source ids are
    // taken as commit ids.
    val commitIds = edges
        .asSequence()
        .filter { it.relation == "touches" && it.toId == fileEntity.id }
        .map { it.fromId }
        .toList()
    if (commitIds.isEmpty()) {
        return textResult("No decisions recorded for `$filePath`.")
    }

    // Commits are resolved against at most 5000 listed commit entities; ids outside that listing
    // are dropped by mapNotNull, which is why results can still be empty below.
    val allCommits = repository.listEntities("commit", 5000).associateBy { it.id }
    val results = commitIds
        .mapNotNull { allCommits[it] }
        .sortedByDescending { it.updatedAt }
        .take(maxResults)
    if (results.isEmpty()) {
        return textResult("No decisions recorded for `$filePath`.")
    }

    val text = buildString {
        appendLine("## Decisions touching $filePath")
        appendLine()
        for (commit in results) {
            val isoDate = formatIsoDate(commit.updatedAt)
            // The heading uses the first 8 characters of the commit name and the date part of
            // updatedAt.
            appendLine("### ${commit.name.take(8)} ($isoDate)")
            appendLine(commit.summary ?: "(no subject)")
            appendLine()
        }
    }.trimEnd()
    return textResult(text)
}

/** Formats epoch millis as an ISO-8601 UTC date (yyyy-MM-dd). */
fun ToolDispatcherImpl.formatIsoDate(epochMillis: Long): String =
    Instant.fromEpochMilliseconds(epochMillis).toString().substringBefore('T')

/** Default cap when a caller omits `max` on [ToolDispatcherImpl.handleRecallDecisionsForFile]. */
private const val DEFAULT_MAX_RECALL_RESULTS: Int = 5

/** One-call grounding: the fused context pack for `query`, scoped by the optional `directory`. */
suspend fun ToolDispatcherImpl.handleSeldaroContext(arguments: JsonObject?): ToolCallResult {
    if (arguments == null) return errorResult("Missing arguments")
    val query = arguments.stringOrNull("query") ?: return errorResult("query is required")
    // A new ContextPackService is built on every call, and an absent directory passes null to
    // PackScope.of.
    val pack = ContextPackService(repository, semanticSearch, processRunner).buildPack(
        query = query,
        scope = PackScope.of(arguments.stringOrNull("directory")),
        tokenBudget = arguments.intOrNull("token_budget") ?: ContextPackService.DEFAULT_BUDGET,
        includeDiff = arguments.booleanOrNull("include_diff") ?: true,
    )
    return textResult(pack)
}
