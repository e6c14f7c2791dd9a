package com.seldaro.ai.knowledge

import com.seldaro.ai.db.KgEntity
import com.seldaro.core.feature.knowledge.model.KnowledgeEntity
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pure kg_entities reconciliation for knowledge sync. Deterministic and side-effect free; only the
 * curated (concept/rationale/annotation/pr) kinds are reconciled.
 *
 * A remote change wins only when its `updated_at` STRICTLY exceeds the local `updated_at`; otherwise
 * it is skipped.
 *
 * Delete propagation: a pulled tombstone removes ONLY a team-owned local row. A local row with
 * `origin=local` is never deleted by a tombstone.
 */
object KnowledgeMerge {

    /** JSON key under which the author's user id is embedded inside `payload`. */
    const val AUTHOR_PAYLOAD_KEY: String = "_author"

    val CURATED_KINDS: Set<String> = setOf("concept", "rationale", "annotation", "pr")

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Decide what to do with one [pulled] feed item. [local] is the matching local row, or null when
     * none exists yet. [nowMs] fills in timestamps the pulled item lacks.
     */
    fun planMerge(local: KgEntity?, pulled: KnowledgeEntity, nowMs: Long): MergeAction {
        // Runs first, so non-curated items are skipped even when they are tombstones.
        if (pulled.kind !in CURATED_KINDS) return MergeAction.Skip
        val remoteMs = isoToEpochMillis(pulled.updatedAt)

        // Checked before any timestamp comparison, so a tombstone deletes a team row regardless of
        // updated_at, and skips when no local row exists.
        if (pulled.isDeleted != 0) {
            // Delete-safety: only a team-owned local row may be removed; an origin=local row is kept.
            return if (local != null && local.origin == "team") MergeAction.Delete(local.id) else MergeAction.Skip
        }

        if (local == null) {
            return MergeAction.Insert(
                kind = pulled.kind,
                name = pulled.name,
                summary = pulled.summary,
                payload = embedAuthor(pulled.payload, pulled.authorUserId),
                createdAtMs = isoToEpochMillis(pulled.createdAt).takeIf { it > 0 } ?: nowMs,
                updatedAtMs = remoteMs.takeIf { it > 0 } ?: nowMs,
                remoteId = pulled.id.takeIf { it.isNotBlank() },
            )
        }

        // A row already mapped to this remote id: a newer remote revision overwrites it, otherwise
        // the row is just marked synced.
        if (local.remoteId != null && local.remoteId == pulled.id) {
            // Strictly greater: equal timestamps mark the row synced instead of rewriting it.
            return if (remoteMs > local.updatedAt) {
                // This branch stores the pulled payload with its author embedded and keeps the
                // row's origin.
                MergeAction.Overwrite(local.id, pulled.summary, embedAuthor(pulled.payload, pulled.authorUserId), remoteMs, local.origin, local.remoteId)
            } else {
                MergeAction.MarkSynced(local.id, local.remoteId)
            }
        }

        // Otherwise the newer server updated_at wins and the row becomes team-owned.
        // A tie or an older remote version is skipped.
        return if (remoteMs > local.updatedAt) {
            // A blank pulled id yields a null remoteId on the overwritten row.
            MergeAction.Overwrite(
                localId = local.id,
                summary = pulled.summary,
                payload = embedAuthor(pulled.payload, pulled.authorUserId),
                updatedAtMs = remoteMs,
                origin = "team",
                remoteId = pulled.id.takeIf { it.isNotBlank() },
            )
        } else {
            MergeAction.Skip
        }
    }

    /** True when the action changes the local store. */
    fun isRemoteChange(action: MergeAction): Boolean = when (action) {
        is MergeAction.Insert, is MergeAction.Overwrite, is MergeAction.Delete -> true
        is MergeAction.Skip, is MergeAction.MarkSynced -> false
    }

    /**
     * Sealed, so the when in isRemoteChange must list every variant.
     */
    sealed interface MergeAction {
        data class Insert(
            val kind: String,
            val name: String,
            val summary: String?,
            val payload: String?,
            val createdAtMs: Long,
            val updatedAtMs: Long,
            val remoteId: String?,
        ) : MergeAction

        /** Remote won: take the server summary and payload. */
        data class Overwrite(
            val localId: Long,
            val summary: String?,
            val payload: String?,
            val updatedAtMs: Long,
            val origin: String,
            val remoteId: String?,
        ) : MergeAction

        /** The local row is at least as new as the remote one: only record the sync. */
        data class MarkSynced(val localId: Long, val remoteId: String?) : MergeAction

        /** Remove a team-owned local row the server tombstoned. */
        data class Delete(val localId: Long) : MergeAction

        data object Skip : MergeAction
    }

    /**
     * Missing or malformed timestamps become 0, so such a remote item loses to any local row with
     * a positive updatedAt; Insert swaps 0 for nowMs.
     */
    fun isoToEpochMillis(iso: String): Long =
        runCatching { Instant.parse(iso).toEpochMilliseconds() }.getOrDefault(0L)

    /**
     * Merge the author's user id into the serialized [payload] under [AUTHOR_PAYLOAD_KEY]. No-op when
     * [author] is blank; a payload that isn't a JSON object is passed through unchanged.
     */
    fun embedAuthor(payload: String?, author: String): String? {
        if (author.isBlank()) return payload
        // Null or blank payload starts from an empty object; invalid JSON or a non-object such as
        // an array returns payload unchanged.
        val obj = if (payload.isNullOrBlank()) buildJsonObject { } else (runCatching { json.parseToJsonElement(payload) }.getOrNull() as? JsonObject)
            ?: return payload
        val merged = buildJsonObject {
            obj.forEach { (k, v) -> put(k, v) }
            // Put after copying, so an existing key is replaced: {"a":1,"_author":"x"} with author
            // "u" becomes {"a":1,"_author":"u"}.
            put(AUTHOR_PAYLOAD_KEY, JsonPrimitive(author))
        }
        return merged.toString()
    }

    /** The author's user id embedded in [payload] by [embedAuthor], or null when absent. */
    fun authorFromPayload(payload: String?): String? {
        if (payload.isNullOrBlank()) return null
        val obj = runCatching { json.parseToJsonElement(payload) }.getOrNull() as? JsonObject ?: return null
        // A non-primitive value makes jsonPrimitive throw, which runCatching turns into null; a
        // blank id also counts as absent.
        return runCatching { obj[AUTHOR_PAYLOAD_KEY]?.jsonPrimitive?.content }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
