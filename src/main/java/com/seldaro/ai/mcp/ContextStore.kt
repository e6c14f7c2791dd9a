/*
 * Keeps an in-memory store of context entries, knowledge entities keyed by name, and relations
 * between entity names, with text and tag search, session archiving, merging, Markdown export and
 * JSON snapshot persistence. Most public methods hold the shared PlatformLock around their reads
 * and writes and release it in a finally block. Every new entry is stamped with the current
 * sessionId; archiveSession replaces it, and loadFromFile restores it from disk. Changes never
 * edit a record in place: a list slot or map value is replaced with a copy(...) of the old record.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformLock
import com.seldaro.ai.platform.readTextFile
import com.seldaro.ai.platform.secureRandomBytes
import com.seldaro.ai.platform.writeTextFile
import kotlinx.serialization.json.Json
import kotlin.time.Clock

/**
 * In-memory context & knowledge store.
 * Mutations are guarded by a PlatformLock.
 */
class ContextStore(private val MAX_ENTRIES: Int = DEFAULT_MAX_ENTRIES) {

    companion object {
        /**
         * Used when no cap is passed; storeEntry prunes once the entry count reaches the cap.
         */
        const val DEFAULT_MAX_ENTRIES = 10_000
    }

    /**
     * Entries in insertion order. Each one is replaced with a copy when its content, status or
     * access count changes.
     */
    private val entries = mutableListOf<ContextEntry>()
    /**
     * Keyed by entity name, so two entities never share a name. createEntity and mergeFrom fold a
     * repeated name into the existing record.
     */
    private val entities = mutableMapOf<String, KnowledgeEntity>()
    /**
     * Relations refer to entities only by name strings. Nothing checks that those names exist, and
     * duplicates are kept.
     */
    private val relations = mutableListOf<KnowledgeRelation>()
    /**
     * Every entry that storeEntry or mergeFrom adds gets this id. archiveSession replaces it and
     * loadFromFile overwrites it.
     */
    private var sessionId: String = generateId()
    private val lock = PlatformLock()

    // Persistent JSON instance for file I/O
    private val jsonCodec = Json { prettyPrint = true; encodeDefaults = true }

    // ─── Context entries ──────────────────────────────────────────────────────

    fun storeEntry(scope: String, category: String, content: String, tags: List<String> = emptyList()): ContextEntry {
        lock.acquire()
        try {
            // Auto-prune oldest entries if cap is reached
            if (entries.size >= MAX_ENTRIES) {
                // Drops a tenth of the cap, at least one: a cap of 10 000 drops 1000 entries, and
                // a cap of 5 gives 0, raised to 1. Entries of any status count toward the cap.
                val prune = (MAX_ENTRIES / 10).coerceAtLeast(1)
                // Oldest entries by createdAt go first; sortedBy is stable, so on equal timestamps
                // the earlier list position goes first.
                val oldestIds = entries.sortedBy { it.createdAt }.take(prune).map { it.id }.toSet()
                entries.removeAll { it.id in oldestIds }
            }
            val now = Clock.System.now().toEpochMilliseconds()
            val entry = ContextEntry(
                id = generateId(),
                sessionId = sessionId,
                scope = scope,
                category = category,
                content = content,
                tags = tags,
                createdAt = now,
                updatedAt = now,
            )
            entries.add(entry)
            return entry
        } finally { lock.release() }
    }

    // ─── storeContext — alias for storeEntry ─────────────────────────────────

    /** Alias for [storeEntry]. */
    fun storeContext(
        scope: String,
        category: String,
        content: String,
        tags: List<String> = emptyList(),
    ): ContextEntry = storeEntry(scope, category, content, tags)

    /**
     * Matches active entries whose content or any tag contains query, ignoring case, so an empty
     * query matches every active entry. It returns the newest first, up to limit, and a negative
     * limit makes take throw.
     */
    fun searchContext(query: String, scope: String? = null, category: String? = null, limit: Int = 10): List<ContextEntry> {
        lock.acquire()
        try {
            val result = entries
                .filter { it.status == "ACTIVE" }
                .filter { scope == null || it.scope == scope }
                .filter { category == null || it.category == category }
                .filter { it.content.contains(query, ignoreCase = true) ||
                          it.tags.any { tag -> tag.contains(query, ignoreCase = true) } }
                .sortedByDescending { it.createdAt }
                .take(limit)
            // Bumps accessCount on each stored hit. The returned list still holds the copies taken
            // before the increment.
            result.forEach { entry ->
                val idx = entries.indexOfFirst { it.id == entry.id }
                if (idx >= 0) entries[idx] = entry.copy(accessCount = entry.accessCount + 1)
            }
            return result
        } finally { lock.release() }
    }

    /** Search by tags, ranked by the number of matching tags, then by recency. */
    fun searchByTags(tags: List<String>, limit: Int = 20): List<ContextEntry> {
        lock.acquire()
        try {
            // Query tags are trimmed and lower-cased once; entry tags are trimmed and compared
            // ignoring case. For query ["Kotlin","ui"] and entry tags ["kotlin","UI ","db"],
            // matchCount is 2.
            val lower = tags.map { it.trim().lowercase() }
            return entries
                .filter { it.status == "ACTIVE" }
                .mapNotNull { entry ->
                    val matchCount = entry.tags.count { tag -> lower.any { tag.trim().equals(it, ignoreCase = true) } }
                    // Entries with no matching tag are dropped, so an empty tags list returns an
                    // empty result.
                    if (matchCount > 0) Pair(entry, matchCount) else null
                }
                .sortedWith(compareByDescending<Pair<ContextEntry, Int>> { it.second }.thenByDescending { it.first.createdAt })
                .take(limit)
                .map { it.first }
        } finally { lock.release() }
    }

    /** Update the content or status of an existing context entry. */
    fun updateContext(id: String, content: String? = null, status: String? = null): ContextEntry? {
        lock.acquire()
        try {
            val idx = entries.indexOfFirst { it.id == id }
            if (idx < 0) return null
            val now = Clock.System.now().toEpochMilliseconds()
            // A null argument keeps the old value. updatedAt is bumped even when both arguments
            // are null.
            val updated = entries[idx].copy(
                content = content ?: entries[idx].content,
                status = status ?: entries[idx].status,
                updatedAt = now,
            )
            entries[idx] = updated
            return updated
        } finally { lock.release() }
    }

    /**
     * Returns active entries of the current session only, oldest first. Archived entries and
     * entries from earlier sessions are left out.
     */
    fun getSessionContext(): List<ContextEntry> {
        lock.acquire()
        try {
            return entries.filter { it.sessionId == sessionId && it.status == "ACTIVE" }
                .sortedBy { it.createdAt }
        } finally { lock.release() }
    }

    // ─── Knowledge entities ───────────────────────────────────────────────────

    fun createEntity(name: String, type: String, observations: List<String>): KnowledgeEntity {
        lock.acquire()
        try {
            val now = Clock.System.now().toEpochMilliseconds()
            // An existing name keeps its id, type and createdAt, and the type argument is ignored.
            // Only observations that differ from stored ones after trimming and ignoring case are
            // appended. Duplicates inside the argument itself are not filtered out.
            val existing = entities[name]
            val entity = if (existing != null) {
                val newObs = observations.filter { obs -> existing.observations.none { it.trim().equals(obs.trim(), ignoreCase = true) } }
                existing.copy(observations = existing.observations + newObs, updatedAt = now)
            } else {
                KnowledgeEntity(
                    id = generateId(),
                    name = name,
                    type = type,
                    observations = observations,
                    createdAt = now,
                    updatedAt = now,
                )
            }
            entities[name] = entity
            return entity
        } finally { lock.release() }
    }

    /** Add a single observation to an existing entity. Returns null if entity not found. */
    fun addObservation(entityName: String, observation: String): KnowledgeEntity? {
        lock.acquire()
        try {
            val entity = entities[entityName] ?: return null
            // Skip duplicate observations (trimmed, case-insensitive match)
            if (entity.observations.any { it.trim().equals(observation.trim(), ignoreCase = true) }) return entity
            val updated = entity.copy(
                observations = entity.observations + observation,
                updatedAt = Clock.System.now().toEpochMilliseconds(),
            )
            entities[entityName] = updated
            return updated
        } finally { lock.release() }
    }

    /**
     * Returns null for an unknown name, where createEntity would create it. When every observation
     * is already present it returns the stored entity unchanged.
     */
    fun updateEntity(entityName: String, observations: List<String>): KnowledgeEntity? {
        lock.acquire()
        try {
            val entity = entities[entityName] ?: return null
            val newObs = observations.filter { obs -> entity.observations.none { it.trim().equals(obs.trim(), ignoreCase = true) } }
            if (newObs.isEmpty()) return entity
            val updated = entity.copy(
                observations = entity.observations + newObs,
                updatedAt = Clock.System.now().toEpochMilliseconds(),
            )
            entities[entityName] = updated
            return updated
        } finally { lock.release() }
    }

    // ─── Relations ────────────────────────────────────────────────────────────

    fun relateEntities(from: String, to: String, relation: String): KnowledgeRelation {
        lock.acquire()
        try {
            // The endpoint names are stored as given, with no check that such entities exist.
            // Repeated calls add duplicate relations with new ids.
            val rel = KnowledgeRelation(
                id = generateId(),
                fromEntity = from,
                toEntity = to,
                relationType = relation,
                createdAt = Clock.System.now().toEpochMilliseconds(),
            )
            relations.add(rel)
            return rel
        } finally { lock.release() }
    }

    // ─── Search ───────────────────────────────────────────────────────────────

    fun searchEntities(query: String, limit: Int = 10): List<KnowledgeEntity> {
        lock.acquire()
        try {
            // Results follow map insertion order rather than any relevance ranking. An entity
            // matches on name, type or any observation.
            return entities.values
            .filter { entity ->
                entity.name.contains(query, ignoreCase = true) ||
                entity.type.contains(query, ignoreCase = true) ||
                entity.observations.any { it.contains(query, ignoreCase = true) }
            }
            .take(limit)
        } finally { lock.release() }
    }

    /**
     * The entity can be null while the relation list is non-empty, because relations may name
     * entities that were never created.
     */
    fun getEntityWithRelations(name: String): Pair<KnowledgeEntity?, List<KnowledgeRelation>> {
        lock.acquire()
        try {
        val entity = entities[name]
        val rels = relations.filter { it.fromEntity == name || it.toEntity == name }
        return Pair(entity, rels)
        } finally { lock.release() }
    }

    // ─── Summary ─────────────────────────────────────────────────────────────

    fun getSessionSummary(): String {
        lock.acquire()
        try {
        // The lock is reentrant, so getSessionContext can take it again here.
        val ctx = getSessionContext()
        // groupBy keeps the order of first appearance, and ctx is oldest first, so categories
        // appear in the order they were first used. Each line shows an 8-character id prefix and
        // up to 120 characters of content.
        if (ctx.isEmpty()) return "No context stored in this session."

        val byCategory = ctx.groupBy { it.category }
        return buildString {
            appendLine("Session: ${ctx.size} context entries, ${entities.size} entities, ${relations.size} relations")
            byCategory.forEach { (category, cEntries) ->
                appendLine("\n## $category (${cEntries.size})")
                cEntries.forEach { appendLine("- [${it.id.take(8)}] ${it.content.take(120)}") }
            }
            if (entities.isNotEmpty()) {
                appendLine("\n## Knowledge Graph (${entities.size} entities)")
                // Lists the first 20 entities in map insertion order. A renamed-in-place entity
                // keeps its original position because the key is unchanged.
                entities.values.take(20).forEach { entity ->
                    appendLine("- ${entity.name} (${entity.type}): ${entity.observations.size} observations")
                }
            }
        }
        } finally { lock.release() }
    }

    fun archiveSession(summary: String): Int {
        lock.acquire()
        val archivedCount: Int
        try {
            val sess = sessionId
            // The count is taken before the status change. It includes SESSION-scoped entries that
            // are removed a few lines later.
            archivedCount = entries.count { it.sessionId == sess && it.status == "ACTIVE" }
            val now = Clock.System.now().toEpochMilliseconds()
            entries.indices.forEach { i ->
                val e = entries[i]
                if (e.sessionId == sess && e.status == "ACTIVE") {
                    entries[i] = e.copy(status = "ARCHIVED", updatedAt = now)
                }
            }
            // Remove session-scoped entries
            entries.removeAll { it.sessionId == sess && it.scope == "SESSION" }
            // A new id is set before the note is written, so the "Session archived" note belongs
            // to the new session.
            sessionId = generateId()
        } finally { lock.release() }
        // storeEntry takes the lock itself, so it is called after release
        storeEntry("GLOBAL", "NOTE", "Session archived: $summary")
        // Returns the count taken under the lock; the note added afterwards is not part of it.
        return archivedCount
    }

    // ─── Session stats ────────────────────────────────────────────────────────

    /** Returns statistics about the current session's context store. */
    fun getSessionStats(): Map<String, Any> {
        lock.acquire()
        try {
        val allEntries  = entries.size
        val active      = entries.count { it.status == "ACTIVE" }
        val archived    = entries.count { it.status == "ARCHIVED" }
        val allEntities = entities.size
        val allRelations = relations.size
        val sessId      = sessionId
        // Counts content characters plus a fixed 100 per entry. Three entries of 50 characters
        // give 3 × 150 = 450.
        val memUsage    = entries.sumOf { it.content.length + 100 }
        return mapOf(
            "totalEntries"    to allEntries,
            "activeEntries"   to active,
            "archivedEntries" to archived,
            "totalEntities"   to allEntities,
            "totalRelations"  to allRelations,
            "sessionId"       to sessId,
            "memoryUsageBytes" to memUsage,
        )
        } finally { lock.release() }
    }

    // ─── Merge two stores ─────────────────────────────────────────────────────

    /**
     * Merge entries and entities from [other] into this store.
     * Entries are deduplicated by trimmed, lower-cased content; entities are merged by name.
     */
    fun mergeFrom(other: ContextStore) {
        lock.acquire()
        try {
            // Only active entries act as the dedupe keys here, so archived content can be merged
            // in again.
            val existingContents = entries.filter { it.status == "ACTIVE" }
                .map { it.content.trim().lowercase() }.toMutableSet()
            val now = Clock.System.now().toEpochMilliseconds()

            other.entries.filter { it.status == "ACTIVE" }.forEach { entry ->
                val key = entry.content.trim().lowercase()
                if (key !in existingContents) {
                    // Adding each key as it is merged also drops duplicates within other's
                    // entries.
                    existingContents.add(key)
                    // Merged entries keep scope, category, tags, status and accessCount. They get
                    // a fresh id, this store's session and the current time.
                    entries.add(entry.copy(id = generateId(), sessionId = sessionId, createdAt = now, updatedAt = now))
                }
            }

            other.entities.values.forEach { entity ->
                val existing = entities[entity.name]
                if (existing == null) {
                    // A new entity gets a fresh id but keeps its original timestamps. Relations
                    // from other are not copied.
                    entities[entity.name] = entity.copy(id = generateId())
                } else {
                    val newObs = entity.observations.filter { obs ->
                        existing.observations.none { it.trim().equals(obs.trim(), ignoreCase = true) }
                    }
                    // updatedAt changes only when at least one observation is actually added.
                    if (newObs.isNotEmpty()) {
                        entities[entity.name] = existing.copy(
                            observations = existing.observations + newObs,
                            updatedAt = now,
                        )
                    }
                }
            }
        } finally { lock.release() }
    }

    // ─── Export as Markdown ───────────────────────────────────────────────────

    /** Export the full knowledge graph and recent context as a Markdown document. */
    fun exportMarkdown(): String {
        lock.acquire()
        try { return buildString {
        appendLine("# Context Store Export")
        appendLine()
        appendLine("**Session:** $sessionId  ")
        appendLine("**Entities:** ${entities.size}  ")
        appendLine("**Relations:** ${relations.size}  ")
        appendLine("**Total entries:** ${entries.size}")
        appendLine()

        // Knowledge entities
        if (entities.isNotEmpty()) {
            appendLine("## Knowledge Entities")
            appendLine()
            // Entities are sorted by name; relations below keep insertion order. Entity names,
            // observations and relation fields are inserted as raw Markdown text.
            entities.values.sortedBy { it.name }.forEach { entity ->
                appendLine("### ${entity.name} *(${entity.type})*")
                entity.observations.forEach { obs -> appendLine("- $obs") }
                appendLine()
            }
        }

        // Relations
        if (relations.isNotEmpty()) {
            appendLine("## Relations")
            appendLine()
            appendLine("| From | Type | To |")
            appendLine("|------|------|----|")
            relations.forEach { rel ->
                appendLine("| ${rel.fromEntity} | ${rel.relationType} | ${rel.toEntity} |")
            }
            appendLine()
        }

        // Recent context entries (last 50)
        val recent = entries.filter { it.status == "ACTIVE" }.sortedByDescending { it.createdAt }.take(50)
        if (recent.isNotEmpty()) {
            appendLine("## Recent Context Entries (last ${recent.size})")
            appendLine()
            recent.forEach { entry ->
                appendLine("**[${entry.category}]** `${entry.scope}` — ${entry.id.take(8)}")
                if (entry.tags.isNotEmpty()) appendLine("Tags: ${entry.tags.joinToString(", ")}")
                appendLine()
                appendLine(entry.content.trim())
                appendLine()
                appendLine("---")
                appendLine()
            }
        }
    }
        } finally { lock.release() }
    }

    // ─── JSON File Persistence ───────────────────────────────────────────────

    /** Serialise the entire store to a JSON file at [path]. */
    fun saveToFile(path: String) {
        try {
            // The lock is held only while the lists are copied into the snapshot. File writing and
            // encoding happen after release.
            lock.acquire()
            val dto = try {
                ContextStoreSnapshot(
                    entries      = entries.toList(),
                    entities     = entities.values.toList(),
                    relations    = relations.toList(),
                    sessionId    = sessionId,
                    savedAt      = Clock.System.now().toEpochMilliseconds(),
                )
            } finally { lock.release() }
            writeTextFile(path, jsonCodec.encodeToString(ContextStoreSnapshot.serializer(), dto))
        } catch (e: Exception) {
            // Encoding or write failures are logged and not rethrown, so the caller cannot tell
            // whether the save succeeded.
            Logger.w("ContextStore", "saveToFile failed: ${e.message}", e)
        }
    }

    /** Load entries, entities, and relations from a JSON file at [path]. Replaces current state. */
    fun loadFromFile(path: String) {
        try {
            // If readTextFile returns null, the method returns and the current state is left as it
            // is.
            val content = readTextFile(path) ?: return
            // Decoding happens before the lock is taken, so a parse error leaves the state
            // untouched instead of half-replaced.
            val dto = jsonCodec.decodeFromString(ContextStoreSnapshot.serializer(), content)
            lock.acquire()
            try {
                entries.clear()
                entries.addAll(dto.entries)
                entities.clear()
                // Entities are re-keyed by name, so a later snapshot entity with a repeated name
                // replaces an earlier one.
                dto.entities.forEach { entities[it.name] = it }
                relations.clear()
                relations.addAll(dto.relations)
                sessionId = dto.sessionId
            } finally { lock.release() }
        } catch (e: Exception) {
            Logger.w("ContextStore", "loadFromFile failed: ${e.message}", e)
        }
    }

    // ─── BFS relation traversal ──────────────────────────────────────────────

    /**
     * Returns all entities reachable from [entityId] within [maxHops] BFS hops,
     * traversing both forward (from→to) and reverse (to→from) directions.
     */
    fun getRelatedEntities(entityId: String, maxHops: Int = 2): List<KnowledgeEntity> {
        // Build lookup maps
        val adjacency = mutableMapOf<String, MutableSet<String>>()
        // Each relation adds an edge both ways, so the traversal ignores direction.
        relations.forEach { rel ->
            adjacency.getOrPut(rel.fromEntity) { mutableSetOf() }.add(rel.toEntity)
            adjacency.getOrPut(rel.toEntity) { mutableSetOf() }.add(rel.fromEntity)
        }
        // Lookups go by entity name, and entityId is matched against names.
        val entityById = entities.values.associateBy { it.name }

        val visited = mutableSetOf<String>()
        val queue   = ArrayDeque<Pair<String, Int>>()
        val result  = mutableListOf<KnowledgeEntity>()

        queue.add(Pair(entityId, 0))
        visited.add(entityId)

        while (queue.isNotEmpty()) {
            val (current, depth) = queue.removeFirst()
            // Nodes at depth maxHops are recorded but not expanded. With maxHops = 2, the start
            // reaches neighbours at depth 1 and their neighbours at depth 2. With maxHops ≤ 0, the
            // result is empty.
            if (depth >= maxHops) continue
            val neighbors = adjacency[current] ?: emptySet()
            neighbors.forEach { neighborId ->
                if (neighborId !in visited) {
                    visited.add(neighborId)
                    // Names with no stored entity are still traversed but not returned. The
                    // starting name is never in the result.
                    entityById[neighborId]?.let { result.add(it) }
                    queue.add(Pair(neighborId, depth + 1))
                }
            }
        }
        return result
    }

    // Random version-4 UUID bytes rendered as 32 hex chars
    private fun generateId(): String {
        val bytes = secureRandomBytes(16)
        // Sets the high nibble of byte 6 to 4, the version field.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x40).toByte()
        // Sets the top two bits of byte 8 to binary 10, the variant field.
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        return bytes.toHexString()
    }

    /**
     * Zero-pads values below 16, so 0x0a becomes "0a" and every byte gives two lowercase hex
     * characters.
     */
    private fun ByteArray.toHexString(): String =
        joinToString("") { b -> val v = b.toInt() and 0xff; if (v < 16) "0" + v.toString(16) else v.toString(16) }
}
