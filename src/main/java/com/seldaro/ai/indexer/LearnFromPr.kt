package com.seldaro.ai.indexer

import com.seldaro.ai.db.AppDataRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * This is file-private, so the scheduler repeats the "LearnFromPr" literal as its log tag.
 */
private const val TAG = "LearnFromPr"

/**
 * Walks recent commits via [GitAnalyzer], persists one `commit` row
 * per sha (keyed by sha as entity name), and emits `touches` edges to
 * `file` entities for every changed path plus `mentions_symbol` edges
 * to declaration names (`fun foo`, `class Foo`, ...) found in the diff
 * and commit body.
 *
 * Edges already leaving the commit are collected once and deduped
 * locally, so re-ingesting a commit adds no duplicate relations.
 *
 * Backfill cap: [ingestRecent] takes a caller-provided `limit`
 * (default 50) and clamps to `[1, 500]`.
 */
class LearnFromPr(
    private val gitAnalyzer: GitAnalyzer,
    private val repository: AppDataRepository,
    private val scope: CoroutineScope? = null,
) {

    /** Cap on how many distinct symbol mentions we record per commit. */
    companion object {
        const val MAX_SYMBOL_MENTIONS_PER_COMMIT = 50
    }

    /**
     * Fetch + persist a single commit by sha. Returns the summary
     * including how many net-new entities and relations landed (not
     * counting deduped no-ops). Early exits report the reason in the
     * result's error field.
     */
    suspend fun ingestCommit(sha: String): IngestResult {
        if (sha.isBlank()) return IngestResult(sha, 0, 0, "blank sha")
        val indexedDir = firstIndexedDirectory()
            ?: return IngestResult(sha, 0, 0, "no indexed directory")
        val detail = gitAnalyzer.commitDetail(sha, indexedDir)
            ?: return IngestResult(sha, 0, 0, "git show returned nothing (sha may not exist)")
        // Merge commits are skipped.
        if (detail.subject.startsWith("Merge ")) {
            return IngestResult(sha, 0, 0, "merge commit")
        }

        // Commit attributes (sha / subject / body / author / timestamp /
        // files[]), with each path added as a JsonPrimitive.
        val attrs = buildJsonObject {
            put("sha", detail.hash)
            put("subject", detail.subject)
            put("body", detail.body)
            put("authorName", detail.authorName)
            put("authorEmail", detail.authorEmail)
            put("timestamp", detail.timestamp)
            put(
                "files",
                buildJsonArray {
                    detail.files.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) }
                },
            )
        }

        var added = 0
        var relations = 0

        // 1) Commit entity — name keyed by sha.
        // Probe `findEntity` for a pre-existing row with this name so
        // `entitiesAdded` counts only net-new entities.
        val commitExisted = repository.findEntity("commit", detail.hash) != null
        // The existence probe must run before upsertEntity, since once the upsert returns the row
        // exists and every commit would count as already present.
        val commitId = repository.upsertEntity(
            kind = "commit",
            name = detail.hash,
            summary = detail.subject,
            payload = attrs.toString(),
        )
        if (!commitExisted) added++

        // Snapshot the commit-rooted relations once (one query),
        // then dedupe against this set locally.
        val commitUpEdges: MutableSet<Pair<String, Long>> = repository
            .relatedTo(commitId)
            .asSequence()
            .filter { it.fromId == commitId }
            .map { it.relation to it.toId }
            .toMutableSet()

        // 2) commit --touches--> file edges. One per changed path.
        for (path in detail.files) {
            val fileExisted = repository.findEntity(kind = "file", name = path) != null
            val fileId = repository.upsertEntity(
                kind = "file",
                name = path,
                summary = "",
                payload = "",
            )
            if (!fileExisted) added++
            val key = "touches" to fileId
            // add returns false when the pair is already in the snapshot or was inserted earlier
            // in this loop, so a repeated path or a re-ingested commit creates no second edge.
            if (commitUpEdges.add(key)) {
                repository.addRelation(
                    fromId = commitId,
                    toId = fileId,
                    relation = "touches",
                    payload = null,
                )
                relations++
            }
        }

        // 3) commit --mentions_symbol--> symbol. Extracted with a
        // light regex; symbols are upserted as `symbol` entities
        // keyed by name.
        val symbols = extractSymbolMentions(detail.diff, detail.body)
        for (s in symbols) {
            val symExisted = repository.findEntity(kind = "symbol", name = s) != null
            val symId = repository.upsertEntity(
                kind = "symbol",
                name = s,
                summary = "",
                payload = "",
            )
            if (!symExisted) added++
            val key = "mentions_symbol" to symId
            // Shares the snapshot set with the touches loop; keys include the relation name, so a
            // file and a symbol with the same id never collide.
            if (commitUpEdges.add(key)) {
                repository.addRelation(
                    fromId = commitId,
                    toId = symId,
                    relation = "mentions_symbol",
                    payload = null,
                )
                relations++
            }
        }

        // Reports detail.hash from the git output rather than the caller's sha argument.
        return IngestResult(detail.hash, added, relations, null)
    }

    /**
     * Backfill from the last [limit] commits. Caller-supplied [limit]
     * is clamped to `[1, 500]`. Each commit is ingested via
     * [ingestCommit].
     */
    suspend fun ingestRecent(limit: Int = 50): List<IngestResult> {
        // For example, 0 becomes 1 and 1000 becomes 500.
        val sane = limit.coerceIn(1, 500)
        val indexedDir = firstIndexedDirectory() ?: return emptyList()
        // Walk the local repo log via GitAnalyzer, taking `sane` commits.
        val commits = gitAnalyzer.repoHistory(indexedDir, sane)
        if (commits.isEmpty()) return emptyList()
        val out = ArrayList<IngestResult>()
        for (commit in commits) {
            // Commits run one at a time, and each early exit (merge, missing sha) stays in the
            // list as its own result.
            out += ingestCommit(commit.hash)
        }
        return out
    }

    /** First indexed directory path, or `null` if none. */
    private suspend fun firstIndexedDirectory(): String? =
        repository.fetchAllDirectories().firstOrNull()?.path

    /**
     * Extract declaration names (`fun foo`, `class Foo`, ...) from a
     * commit's diff and body. Returns a deduplicated list in first-seen
     * order, capped at [MAX_SYMBOL_MENTIONS_PER_COMMIT] so large diffs
     * don't flood the graph.
     */
    internal fun extractSymbolMentions(diff: String, body: String): List<String> {
        // With an empty diff and body, src is just "\n", which is blank, so no regex work runs.
        val src = (diff + "\n" + body).ifBlank { return emptyList() }
        val rx = Regex(
            pattern = """\b(?:fun|class|interface|object|struct|enum|trait|def|function|func)\s+([A-Za-z_][A-Za-z0-9_]*)""",
        )
        // LinkedHashSet keeps first-seen order and drops repeats, so a name seen twice counts once
        // toward the cap.
        val out = LinkedHashSet<String>()
        for (m in rx.findAll(src)) {
            val name = m.groupValues.getOrNull(1) ?: continue
            if (name.isEmpty()) continue
            out += name
            // Size is checked after inserting, so the result holds at most 50 names and scanning
            // stops early on large diffs.
            if (out.size >= MAX_SYMBOL_MENTIONS_PER_COMMIT) break
        }
        return out.toList()
    }
}
