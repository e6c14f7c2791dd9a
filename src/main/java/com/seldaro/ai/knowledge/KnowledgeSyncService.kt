/*
 * Keeps local knowledge-graph entities and relations in step with a remote knowledge API through
 * one push-then-pull cycle at a time, guarded by a mutex. syncNow checks eligibility, pushes every
 * syncable local entity with the relations between them, marks accepted rows synced and merges the
 * server's conflicting copies, then pages through remote changes from a stored cursor, merging
 * each through KnowledgeMerge and saving the new cursor. Progress, last run time, counts and
 * errors are published through the state flow. Cycles are started by start (on launch and after
 * debounced write signals), by enabling the setting, or by requestSync.
 */
package com.seldaro.ai.knowledge

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.privacy.PrivacyRedactor
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.KgEntity
import com.seldaro.ai.db.KnowledgeSyncStateRow
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.knowledge.model.KnowledgeEntity
import com.seldaro.core.feature.knowledge.model.KnowledgeRelation
import com.seldaro.core.feature.knowledge.model.KnowledgeSyncPullResponse
import com.seldaro.core.feature.knowledge.model.KnowledgeSyncPushRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Two-way sync of team knowledge entities and relations with the remote knowledge API.
 *
 * Opt-in (off by default) via [PREF_TEAM_KNOWLEDGE_SYNC]; a sync runs only when enabled,
 * signed in and a workspace is active. Summaries and payloads are redacted before they
 * are pushed.
 */
class KnowledgeSyncService(
    private val repository: AppDataRepository,
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val settings: Settings,
    /** Active business id. Blank -> skip sync. */
    private val businessIdProvider: () -> String,
) {
    /**
     * ignoreUnknownKeys lets server replies carry extra fields without failing decoding;
     * encodeDefaults makes push bodies include fields left at their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * SupervisorJob means a child coroutine that fails does not cancel the scope or its other
     * children, so later triggers can still launch syncs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Serializes cycles: triggers from launch, the debounced write loop and requestSync wait their
     * turn instead of pushing and pulling the same rows at once.
     */
    private val syncMutex = Mutex()
    private val _state = MutableStateFlow(KnowledgeSyncState())
    val state: StateFlow<KnowledgeSyncState> = _state.asStateFlow()

    /**
     * Set on the first start call so a second call does not launch another collector and another
     * launch-time sync.
     */
    private var started = false

    /** Whether team knowledge sync is on — default OFF. */
    fun isEnabled(): Boolean = settings.getBoolean(PREF_TEAM_KNOWLEDGE_SYNC, false)

    /**
     * The flag is stored before requesting a sync because syncNow rechecks isEnabled; turning it
     * off only stops cycles that have not yet passed that check.
     */
    fun setEnabled(on: Boolean) {
        settings.putBoolean(PREF_TEAM_KNOWLEDGE_SYNC, on)
        if (on) requestSync()
    }

    /** Begin the debounced write-triggered loop + sync on launch. Idempotent. */
    fun start() {
        if (started) return
        started = true
        // The filter drops write signals while disabled, so they never reach the debounce; a burst
        // of writes then yields one sync about 30 seconds after the last of them.
        scope.launch {
            KnowledgeSyncSignals.kgWrites
                .filter { isEnabled() }
                .debounce(AUTO_SYNC_DEBOUNCE_MS)
                .collect { syncNow() }
        }
        scope.launch {
            if (isEnabled()) syncNow()   // sync on launch
        }
    }

    /**
     * Launches and returns at once; the Result is discarded, so callers see the outcome only
     * through state.
     */
    fun requestSync() { scope.launch { syncNow() } }

    /** Run one full push+pull cycle. No-op (Success) when not eligible. */
    suspend fun syncNow(): Result<Unit> = syncMutex.withLock {
        // A skipped run leaves state untouched and still reports success.
        if (!isEnabled()) return Result.success(Unit)
        // Both a stored token and a non-blank workspace id are needed, since every request is
        // authorized by the token and every payload and cursor is scoped to the workspace.
        val token = credentialStorage.get("access_token")
        val businessId = businessIdProvider()
        if (token.isNullOrBlank() || businessId.isBlank()) {
            Logger.i(TAG, "sync skipped (no session or active workspace)")
            return Result.success(Unit)
        }
        // copy keeps lastSyncAt and lastSyncStats visible while syncing.
        _state.value = _state.value.copy(phase = SyncPhase.Syncing, errorMessage = null)
        try {
            // Push runs first; if it throws, pull is skipped and the catch below moves state to
            // Error.
            val pushed = push(token, businessId)
            val pulled = pull(token, businessId)
            // Replaces the whole state, which clears errorMessage.
            _state.value = KnowledgeSyncState(
                phase = SyncPhase.Idle,
                lastSyncAt = nowMs(),
                lastSyncStats = pushed.copy(pulled = pulled),
            )
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine propagates instead of being recorded as a sync
            // error.
            throw e
        } catch (e: Exception) {
            // Exceptions without a message still give the UI a readable error.
            val msg = e.message ?: "Team knowledge sync failed"
            Logger.w(TAG, "sync failed: $msg", e)
            // Keeps the previous lastSyncAt and stats alongside the error.
            _state.value = _state.value.copy(phase = SyncPhase.Error, errorMessage = msg)
            Result.failure(e)
        }
    }

    // ------------------------------------------------------------------ push

    private suspend fun push(token: String, businessId: String): KnowledgeSyncStats {
        // With nothing to push no request is sent and zero stats are returned, so the pull still
        // runs.
        val local = repository.listSyncableEntities()
        if (local.isEmpty()) return KnowledgeSyncStats()
        // Without a stored user id the author field is sent as an empty string.
        val userId = credentialStorage.get("user_id").orEmpty()

        // Each local row stays paired with its wire form so the reply can be mapped back to local
        // ids.
        val wireEntities = local.map { e -> e to toWireEntity(e, businessId, userId) }
        val wireRelations = relationsToPush(local, businessId)
        // Null on the first sync for this workspace, before any pull has stored a cursor.
        val cursor = repository.getKnowledgeSyncState(businessId)?.serverCursor

        val res = httpClient.post("${SeldaroConfig.shared().activeServerAddress}/api/knowledge/sync/push") {
            contentType(ContentType.Application.Json)
            bearerAuth(token)
            header("X-App-ID", APP_ID)
            setBody(json.encodeToString(
                KnowledgeSyncPushRequest.serializer(),
                KnowledgeSyncPushRequest(
                    wireEntities.map { it.second },
                    wireRelations,
                    cursor,
                ),
            ))
        }

        // Only 200 counts as success; every other status throws, leaving every pushed row unsynced
        // for the next run.
        return when (res.status.value) {
            200 -> handlePushResponse(wireEntities, res)
            // An expired session gets a message telling the user to sign in again rather than a
            // bare status code.
            401 -> throw SyncHttpException("Lumen session expired — sign in again to sync team knowledge")
            422 -> {
                // Read the body only for a refused push, so the server's reason can be logged and surfaced.
                val body = runCatching { res.bodyAsText() }.getOrDefault("")
                // describe422 prefers the parsed rejection reasons and falls back to the raw body.
                val summary = describe422(body)
                Logger.w(TAG, "push refused (422): $summary")
                throw SyncHttpException(
                    "Server refused the push batch: $summary (nothing was dropped locally)",
                )
            }
            else -> throw SyncHttpException("Push failed with HTTP ${res.status.value}")
        }
    }

    /**
     * Interpret the server reply for a pushed batch.
     *
     * Each pushed row whose `(kind,name)` is neither a conflict nor rejected is marked
     * synced; rejected rows stay dirty so they are retried. The server's copies of
     * conflicting rows are then merged through [KnowledgeMerge].
     */
    private suspend fun handlePushResponse(
        pushed: List<Pair<KgEntity, KnowledgeEntity>>,
        response: HttpResponse,
    ): KnowledgeSyncStats {
        // An unreadable or unparsable 200 body becomes an empty reply with no conflicts and no
        // rejections.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        val payload = runCatching {
            json.decodeFromString(PushResponseDto.serializer(), body)
        }.getOrElse { PushResponseDto() }

        // Rows are matched by (kind, name) rather than id because rows never pushed before have no
        // remote id.
        val conflictKeys = payload.conflicts.map { it.kind to it.name }.toSet()
        // Only rejections whose echoed entity keyOf can read contribute a key that holds a row
        // back.
        val rejectedKeys = payload.rejected.mapNotNull { keyOf(it.entity) }.toSet()
        val now = nowMs()
        var synced = 0
        for ((local, wire) in pushed) {
            val key = local.kind to local.name
            if (key !in conflictKeys && key !in rejectedKeys) {
                // Stores the id sent on the wire as the row's remote id.
                repository.markEntitySynced(local.id, wire.id, now)
                synced++
            }
        }
        // Each conflict carries the server's version; planMerge weighs it against the current
        // local row, and the conflict count includes all of them whatever action is chosen.
        for (straggler in payload.conflicts) {
            val existing = repository.findEntity(straggler.kind, straggler.name)
            val action = KnowledgeMerge.planMerge(existing, straggler, now)
            applyMerge(action, now)
        }
        // Surface server rejections in the log so a partly refused push isn't silent.
        if (payload.rejected.isNotEmpty()) {
            Logger.w(
                TAG,
                "push: ${payload.rejected.size} row(s) rejected: " +
                    payload.rejected.joinToString("; ") { it.reason }.take(400),
            )
        }
        // pulled is filled in by syncNow after the pull.
        return KnowledgeSyncStats(pushed = synced, conflicts = payload.conflicts.size)
    }

    /** Map a local entity → wire, redacting summary and payload. */
    private fun toWireEntity(e: KgEntity, businessId: String, userId: String): KnowledgeEntity {
        // Null stays null; only present text goes through the redactor.
        val redact: (String?) -> String? = { s ->
            s?.let { PrivacyRedactor.redact(it).text }
        }
        // The revision is the local updatedAt in epoch milliseconds, and every pushed row is sent
        // as not deleted.
        val entity = KnowledgeEntity(
            businessId,
            APP_ID,
            e.kind,
            e.name,
            redact(e.summary),
            redact(e.payload),
            authorUserId = userId,
            revision = e.updatedAt,
            isDeleted = 0,
        )
        // Rows not yet synced keep the wire entity's own default id.
        e.remoteId?.let { entity.id = it }
        // Epoch milliseconds become ISO-8601 text, for example 0 gives 1970-01-01T00:00:00Z.
        entity.createdAt = Instant.fromEpochMilliseconds(e.createdAt).toString()
        entity.updatedAt = Instant.fromEpochMilliseconds(e.updatedAt).toString()
        return entity
    }

    /** Relations whose endpoints are both in the team batch. */
    private suspend fun relationsToPush(
        batch: List<KgEntity>,
        businessId: String,
    ): List<KnowledgeRelation> {
        if (batch.isEmpty()) return emptyList()
        // The lookup limits relations to those whose endpoints are both in this batch.
        val byId = batch.associateBy { it.id }
        // relatedTo is queried for every entity in the batch, so an edge between two batch members
        // can be seen twice; the (fromId, toId, relation) key keeps one copy, in first-seen order.
        val seen = LinkedHashSet<Triple<Long, Long, String>>()
        val out = ArrayList<KnowledgeRelation>()
        for (e in batch) {
            for (r in repository.relatedTo(e.id)) {
                // Edges reaching an entity outside the batch are skipped.
                val from = byId[r.fromId] ?: continue
                val to = byId[r.toId] ?: continue
                val key = Triple(r.fromId, r.toId, r.relation)
                if (!seen.add(key)) continue
                // Endpoints are sent as kind:name keys, for example topic:pricing, which
                // mergeRelation later splits back with splitKey; relation payloads are redacted
                // like entity text.
                out.add(
                    KnowledgeRelation(
                        businessId,
                        "${from.kind}:${from.name}",
                        "${to.kind}:${to.name}",
                        r.relation,
                        r.payload?.let { PrivacyRedactor.redact(it).text },
                        0,
                    ),
                )
            }
        }
        return out
    }

    // ------------------------------------------------------------------ pull

    private suspend fun pull(token: String, businessId: String): Int {
        // Resumes from the cursor saved by the previous pull; null fetches from the server's
        // start.
        var cursor = repository.getKnowledgeSyncState(businessId)?.serverCursor
        var merged = 0
        var pages = 0
        do {
            val page: KnowledgeSyncPullResponse = httpClient.get("${SeldaroConfig.shared().activeServerAddress}/api/knowledge/sync/pull") {
                bearerAuth(token)
                header("X-App-ID", APP_ID)
                cursor?.let { parameter("cursor", it) }   // omitted when there is no cursor yet
                // Each page asks for at most 500 entries.
                parameter("limit", PULL_PAGE_SIZE)
            }.let { res ->
                if (res.status.value != 200) {
                    if (res.status.value == 401)
                        throw SyncHttpException("Lumen session expired — sign in again to sync team knowledge")
                    throw SyncHttpException("Pull failed with HTTP ${res.status.value}")
                }
                // A body that does not decode throws here, failing the whole sync.
                json.decodeFromString(KnowledgeSyncPullResponse.serializer(), res.bodyAsText())
            }
            val now = nowMs()
            for (incoming in page.entities) {
                val existing = repository.findEntity(incoming.kind, incoming.name)
                val action = KnowledgeMerge.planMerge(existing, incoming, now)
                // merged counts only actions KnowledgeMerge reports as remote changes, not skips.
                if (KnowledgeMerge.isRemoteChange(action)) merged++
                applyMerge(action, now)
            }
            // Relations are merged after the page's entities so edges to entities inserted on this
            // page can resolve.
            for (relation in page.relations) mergeRelation(relation)
            // A blank server cursor keeps the previous one, so a page without a cursor does not
            // reset progress.
            cursor = page.serverCursor.ifBlank { cursor }
            // With 50 pages of 500, one run pulls at most 25,000 entities; the rest are fetched
            // next run from the saved cursor.
            pages++
        } while (page.hasMore && pages < MAX_PULL_PAGES)

        val now = nowMs()
        // The cursor is saved only after the loop; if a page throws, nothing is saved and the next
        // run re-pulls from the old cursor.
        repository.setKnowledgeSyncState(KnowledgeSyncStateRow(businessId, cursor, now, now))
        return merged
    }

    /**
     * Each merge action maps to one repository call; Skip changes nothing.
     */
    private suspend fun applyMerge(action: KnowledgeMerge.MergeAction, nowMs: Long) {
        when (action) {
            is KnowledgeMerge.MergeAction.Insert -> repository.insertTeamEntity(
                action.kind,
                action.name,
                action.summary,
                action.payload,
                action.createdAtMs,
                action.updatedAtMs,
                action.remoteId,
                nowMs,
            )
            is KnowledgeMerge.MergeAction.Overwrite -> repository.updateTeamEntity(
                action.localId,
                action.summary,
                action.payload,
                action.updatedAtMs,
                action.origin,
                action.remoteId,
                nowMs,
            )
            is KnowledgeMerge.MergeAction.MarkSynced -> repository.markEntitySynced(
                action.localId, action.remoteId, nowMs,
            )
            is KnowledgeMerge.MergeAction.Delete -> repository.deleteTeamEntity(action.localId)
            KnowledgeMerge.MergeAction.Skip -> Unit
        }
    }

    private suspend fun mergeRelation(r: KnowledgeRelation) {
        // Remote deletions are ignored here, so no local edge is removed.
        if (r.isDeleted != 0) return
        val from = splitKey(r.fromKey) ?: return
        val to = splitKey(r.toKey) ?: return
        // An edge whose endpoint entity is not stored locally is dropped without error.
        val fromEntity = repository.findEntity(from.first, from.second) ?: return
        val toEntity = repository.findEntity(to.first, to.second) ?: return
        // Add only if the exact edge isn't already present.
        val already = repository.relatedTo(fromEntity.id).any {
            it.fromId == fromEntity.id && it.toId == toEntity.id && it.relation == r.relation
        }
        if (!already) repository.addRelation(fromEntity.id, toEntity.id, r.relation, r.payload)
    }

    /** Splits a `kind:name` key; null when either side would be empty. */
    private fun splitKey(key: String): Pair<String, String>? {
        // Splits at the first colon: topic:pricing gives (topic, pricing), a:b:c gives (a, b:c),
        // and :x or x: give null.
        val i = key.indexOf(':')
        return if (i <= 0 || i == key.length - 1) null else key.substring(0, i) to key.substring(i + 1)
    }

    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

    /** The `(kind,name)` of a rejected row, when the server echoed it as an object. */
    private fun keyOf(element: JsonElement?): Pair<String, String>? {
        // A non-object element or a missing or non-primitive kind or name gives null.
        val obj = element as? JsonObject ?: return null
        val kind = (obj["kind"] as? JsonPrimitive)?.content ?: return null
        val name = (obj["name"] as? JsonPrimitive)?.content ?: return null
        return kind to name
    }

    /**
     * Render a 422 response body as a short summary: the non-blank rejection reasons
     * when the body parses, otherwise the trimmed raw body.
     */
    private fun describe422(body: String): String {
        val reasons = runCatching {
            json.decodeFromString(PushResponseDto.serializer(), body)
        }.getOrNull()
            ?.rejected
            ?.map { it.reason }
            ?.filter { it.isNotBlank() }
            .orEmpty()

        // Reasons are joined and capped at 300 characters; a blank body becomes a fixed
        // placeholder.
        if (reasons.isNotEmpty()) return reasons.joinToString("; ").take(300)
        return body.take(300).ifBlank { "no detail provided" }
    }

    /**
     * Defaults let a rejection decode even when the server omits the entity or reason.
     */
    @Serializable
    data class PushRejection(
        val entity: JsonElement? = null,
        val reason: String = "",
    )

    /**
     * Every field has a default, so a partial reply decodes and an empty DTO can stand in when
     * decoding fails.
     */
    @Serializable
    data class PushResponseDto(
        val accepted: Int = 0,
        val rejected: List<PushRejection> = emptyList(),
        val conflicts: List<KnowledgeEntity> = emptyList(),
    )

    /**
     * Its message becomes errorMessage in state through the catch in syncNow.
     */
    private class SyncHttpException(message: String) : Exception(message)

    companion object {
        private const val TAG = "KnowledgeSyncService"
        private const val APP_ID = "YOUR_APP_ID"
        /**
         * The key read by isEnabled and written by setEnabled; an unset key reads as false.
         */
        const val PREF_TEAM_KNOWLEDGE_SYNC = "team_knowledge_sync"
        /** Debounce window after a local KG write before syncing. */
        const val AUTO_SYNC_DEBOUNCE_MS = 30_000L
        const val PULL_PAGE_SIZE = 500
        /** Cap on pull pages per run. */
        const val MAX_PULL_PAGES = 50
    }
}
