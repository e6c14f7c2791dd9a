package com.seldaro.ai.agent

import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Source annotations / code review comments — agent-first, append-friendly.
 *
 * Persistence model:
 *  - In-memory store keyed by annotation id, exposed via [annotations] StateFlow.
 *  - Every mutation rewrites the *whole* backing file via [AnnotationsFileWriter].
 *
 * Concurrency: a coarse Mutex serialises mutations and the file rewrite.
 *
 * Uses `kotlin.time.Clock` and `kotlin.uuid.Uuid`.
 */
class AnnotationsService(
    private val reader: AnnotationsFileReader,
    private val writer: AnnotationsFileWriter,
) {

    private val mutex = Mutex()
    private val store = mutableMapOf<String, Annotation>()

    private val _annotations = MutableStateFlow<List<Annotation>>(emptyList())

    /** Live snapshot of every annotation (resolved + unresolved) across files. */
    val annotations: StateFlow<List<Annotation>> = _annotations.asStateFlow()

    /**
     * Load annotations from disk into the in-memory store. Returns counts so
     * the loader can render a diagnostics line.
     */
    suspend fun load(): LoadResult = mutex.withLock {
        // A null read means there is no backing file, which counts as zero loaded and zero errors.
        val raw = reader.read()
            ?: return@withLock LoadResult(0, 0)

        // A file that fails to parse reports one error and leaves the in-memory store unchanged,
        // so a corrupt file never wipes annotations already loaded.
        val parsed = runCatching {
            Json {
                ignoreUnknownKeys = true
                isLenient = true
            }.decodeFromString(AnnotationsFile.serializer(), raw)
        }.getOrNull()
            ?: return@withLock LoadResult(0, 1)

        // Clear before refilling so a reload replaces the store instead of merging into it. A
        // duplicate id in the file keeps the last entry.
        store.clear()
        parsed.annotations.forEach { store[it.id] = it }
        republish()
        LoadResult(parsed.annotations.size, 0)
    }

    /**
     * Add a new annotation. Caller supplies author + text + tags; the service
     * assigns id + createdAt + resolvedAt=null.
     *
     * Returns the persisted [Annotation] so the AI tool can echo back the id
     * the agent should reference in future calls.
     */
    suspend fun add(
        filePath: String,
        line: Int,
        author: String,
        text: String,
        tags: List<String> = emptyList(),
    ): Annotation = mutex.withLock {
        // The author is truncated first and then checked for blank, so an author of only spaces
        // becomes "unknown".
        val safeAuthor = author.take(64).ifBlank { "unknown" }
        val annotation = Annotation(
            id = Uuid.random().toString(),
            filePath = filePath,
            line = line.coerceAtLeast(1),
            author = safeAuthor,
            text = text.take(MAX_ANNOTATION_CHARS),
            tags = tags.take(8).map { it.take(32) },
            createdAt = Clock.System.now(),
            resolvedAt = null,
        )
        store[annotation.id] = annotation
        // The write happens while the mutex is held, so two full-file rewrites never interleave.
        persist()
        republish()
        annotation
    }

    /**
     * Mark an annotation resolved. Returns false when no annotation with that
     * id exists or when it is already resolved.
     */
    suspend fun resolve(id: String): Boolean = mutex.withLock {
        val existing = store[id] ?: return@withLock false
        // Rejecting a second resolve keeps the first resolvedAt timestamp.
        if (existing.resolvedAt != null) return@withLock false
        store[id] = existing.copy(resolvedAt = Clock.System.now())
        persist()
        republish()
        true
    }

    /** Drop an annotation. Returns false when no annotation with that id exists. */
    suspend fun remove(id: String): Boolean = mutex.withLock {
        val removed = store.remove(id) != null
        if (!removed) return@withLock false
        persist()
        republish()
        true
    }

    /**
     * Snapshot of annotations for one file, optionally including resolved.
     * Sorted by line ascending.
     */
    fun list(filePath: String, includeResolved: Boolean = false): List<Annotation> =
        annotations.value
            .asSequence()
            .filter { it.filePath == filePath }
            .filter { includeResolved || it.resolvedAt == null }
            .sortedBy { it.line }
            .toList()

    /**
     * Render a single file's open annotations as a compact, prompt-friendly
     * string.
     */
    fun formatForTool(filePath: String): String {
        // This reads the published snapshot without taking the mutex, so it reflects the last
        // republish.
        val open = list(filePath, includeResolved = false)
        return if (open.isEmpty()) {
            "No annotations recorded for `$filePath`."
        } else buildString {
            appendLine("## Annotations on `$filePath`")
            appendLine()
            open.forEach { a ->
                val tagsString =
                    if (a.tags.isEmpty()) ""
                    else " " + a.tags.joinToString(" ") { "[$it]" }
                // Example line: "- **L12** (bob [bug] [perf]): text".
                appendLine("- **L${a.line}** (${a.author}$tagsString): ${a.text}")
            }
        }
    }

    private suspend fun persist() {
        val payload = AnnotationsFile(annotations = store.values.toList())
        // Encoding uses the default strict Json, while load decodes leniently and ignores unknown
        // keys.
        val encoded = Json.encodeToString(AnnotationsFile.serializer(), payload)
        writer.write(encoded)
    }

    private fun republish() {
        // Sorting by filePath and then line lets list() filter one file and get line order
        // cheaply.
        _annotations.value =
            store.values.sortedWith(
                compareBy(Annotation::filePath).thenBy(Annotation::line),
            )
    }

    companion object {
        /** Hard cap on annotation body length. */
        const val MAX_ANNOTATION_CHARS = 2000
    }
}
