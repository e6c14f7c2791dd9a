/*
 * Declares the suspending storage contract for indexed code, conversations, embeddings, agent and
 * model-call logs, knowledge entities and local training records, then maps training records to
 * and from the row classes the database layer reads and writes. Writing goes through the toRow
 * functions, which turn enums into their wire strings, Int fields into Long, Booleans into 0/1
 * flags and string lists into JSON through the shared trainingJson instance. Reading goes back
 * through the to…Record functions, which reverse each step. Unreadable values are logged under one
 * tag and replaced or skipped rather than thrown.
 */
package com.seldaro.ai.db

import com.seldaro.ai.model.CallGraphEntry
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.ImpactAnalysisResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.model.ProjectMetricsSummary
import com.seldaro.ai.model.ProjectOverview
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.TextSearchResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult
import com.seldaro.ai.parser.FileMetrics
import com.seldaro.ai.parser.ParsedCallEdge
import com.seldaro.ai.parser.ParsedTypeRelation
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingMetricRow
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.ParkedReason
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.ResumeFidelity
import com.seldaro.ai.training.StopReason
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.training.Verdict
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The contract for all persistent app data. Every method is suspending. Members that have a body
 * supply a default that does nothing, returns an empty list, or returns false, zero or null, so an
 * implementation only has to override the groups it actually stores.
 */
interface AppDataRepository {
    suspend fun clearAll()

    /**
     * The defaults let a caller register a directory with only its path and name: lastIndexed and
     * bookmark stay null and fileCount starts at 0. The Long result is what the id-keyed methods
     * below take.
     */
    suspend fun insertDirectory(path: String, name: String, lastIndexed: Long? = null, fileCount: Long = 0, bookmark: ByteArray? = null): Long
    /**
     * The bookmark is an opaque byte array stored as given. It is set separately from the stats
     * update below.
     */
    suspend fun updateDirectoryBookmark(id: Long, bookmark: ByteArray)
    /**
     * lastIndexed is nullable here too, so a caller can update the file count without recording an
     * index time.
     */
    suspend fun updateDirectoryStats(id: Long, lastIndexed: Long?, fileCount: Long)
    suspend fun fetchAllDirectories(): List<IndexedDirectory>
    /**
     * The nullable result is how a missing id is reported, with no exception. The same holds for
     * the lookup by path below.
     */
    suspend fun fetchDirectoryById(id: Long): IndexedDirectory?
    suspend fun fetchDirectoryByPath(path: String): IndexedDirectory?
    suspend fun deleteDirectory(id: Long)

    /**
     * Every metadata field except the paths and content is nullable, so a file can be stored
     * before its language, size, dates or hash are known.
     */
    suspend fun insertFile(directoryId: Long, relativePath: String, fullPath: String, content: String, language: String?, sizeBytes: Long?, modifiedDate: Long?, lastIndexed: Long?, contentHash: String?): Long
    suspend fun fetchFilesByDirectoryId(directoryId: Long): List<IndexedFile>
    suspend fun fetchFileByPath(fullPath: String): IndexedFile?
    suspend fun deleteFileById(id: Long)
    suspend fun deleteFilesForDirectory(directoryId: Long)

    /**
     * Values are nullable because files may be stored with a null contentHash. The map is keyed by
     * a String per file of the directory.
     */
    suspend fun existingFileHashes(directoryId: Long): Map<String, String?>
    /**
     * Gives one FileStatMeta per String key for the directory. It is the metadata counterpart of
     * the hash map above.
     */
    suspend fun existingFileMeta(directoryId: Long): Map<String, FileStatMeta>

    /**
     * endLine and parentSymbolId are nullable, so top-level symbols and symbols with no known
     * extent can be stored. The Long result can serve as another symbol's parentSymbolId.
     */
    suspend fun insertSymbol(fileId: Long, name: String, kind: String, lineNumber: Long?, signature: String?, endLine: Long?, parentSymbolId: Long?): Long
    suspend fun symbolsForFile(fileId: Long): List<Symbol>
    /**
     * Both lookups return lists, because one symbol name can match several chunks. The second
     * narrows the match by a file's full path.
     */
    suspend fun getChunkBySymbolName(name: String): List<CodeChunk>
    suspend fun getChunkBySymbolNameAndFile(name: String, fullPath: String): List<CodeChunk>
    suspend fun listChunksForFile(fileId: Long): List<CodeChunk>
    /**
     * Returns loosely typed rows of column-name to string values, 50 per page from offset 0 unless
     * told otherwise. The browse methods further down use the same row shape.
     */
    suspend fun listChunks(limit: Long = 50, offset: Long = 0): List<Map<String, String?>>
    suspend fun totalSymbolCount(): Long
    suspend fun totalFileCount(): Long
    suspend fun totalChunkCount(): Long
    suspend fun languageCountsForDirectory(directoryId: Long): Map<String, Long>
    suspend fun symbolCountsByLanguage(): Map<String, Long>
    suspend fun symbolCountForDirectory(directoryId: Long): Long
    /**
     * All three filters default to null, and paging defaults to 100 rows from offset 0. The chunk
     * listing below uses a larger default page of 500.
     */
    suspend fun listFiles(directoryId: Long? = null, pattern: String? = null, language: String? = null, limit: Long = 100, offset: Long = 0): List<FileListResult>
    suspend fun listFilesWithChunks(directoryId: Long? = null, limit: Long = 500, offset: Long = 0): List<FileListResult>
    /**
     * Defaults are 50 results from offset 0. The text search below has a limit but no offset, so
     * it cannot page past its first batch.
     */
    suspend fun searchSymbols(query: String, kind: String? = null, directoryId: Long? = null, limit: Long = 50, offset: Long = 0): List<SymbolSearchResult>
    suspend fun searchText(query: String, directoryId: Long? = null, language: String? = null, limit: Long = 50): List<TextSearchResult>

    /**
     * Takes a file together with everything parsed from it in one call. typeRelations and
     * callEdges default to empty lists and metrics to null, so callers with only symbols, chunks
     * and imports can leave them out. Returns a Long.
     */
    suspend fun insertFileWithMetadata(
        directoryId: Long,
        relativePath: String,
        fullPath: String,
        content: String,
        language: String?,
        sizeBytes: Long?,
        modifiedDate: Long?,
        lastIndexed: Long?,
        contentHash: String?,
        symbols: List<Symbol>,
        chunks: List<CodeChunk>,
        imports: List<FileImport>,
        typeRelations: List<ParsedTypeRelation> = emptyList(),
        callEdges: List<ParsedCallEdge> = emptyList(),
        metrics: FileMetrics? = null,
    ): Long

    /**
     * Counterpart of insertFileWithMetadata, keyed by the file's id rather than by path.
     */
    suspend fun deleteFileWithMetadata(fileId: Long)

    suspend fun insertCrossReference(symbolId: Long, referencingFileId: Long, lineNumber: Long, context: String): Long
    /**
     * Takes the whole set of references made from one file as a list of CrossReferenceInsert. The
     * per-row insert above instead takes one reference at a time.
     */
    suspend fun replaceCrossReferencesForFile(referencingFileId: Long, references: List<CrossReferenceInsert>)
    suspend fun findReferencesForSymbolName(name: String): List<CrossReferenceResult>
    /**
     * Same query as the one above, limited to one directory.
     */
    suspend fun findReferencesForSymbolNameInDirectory(name: String, directoryId: Long): List<CrossReferenceResult>
    suspend fun deleteCrossReferencesForFile(referencingFileId: Long)
    suspend fun countCrossReferences(): Long
    suspend fun crossReferenceCountForSymbol(symbolId: Long): Long

    /**
     * seq is supplied by the caller rather than returned. maxSeqForConversation below reports the
     * largest value stored for a conversation.
     */
    suspend fun insertConversationMessage(id: String, conversationId: String, seq: Long, turnId: String, role: String, content: String, toolName: String?, toolCallsJson: String?, createdAt: Long)
    suspend fun listConversationMessages(conversationId: String): List<ConversationMessageRecord>
    /**
     * businessId and workspaceId are nullable, so a conversation can be stored with neither.
     */
    suspend fun upsertConversation(id: String, title: String, createdAt: Long, updatedAt: Long, messageCount: Long, businessId: String?, workspaceId: String?)
    suspend fun listConversations(): List<ConversationRecord>
    suspend fun maxSeqForConversation(conversationId: String): Long
    /**
     * conversationId defaults to null, and the limit defaults to 20.
     */
    suspend fun searchConversationMessages(query: String, conversationId: String? = null, limit: Long = 20): List<ConversationMessageRecord>
    suspend fun clearConversationMessages(conversationId: String)
    suspend fun deleteConversation(id: String)
    suspend fun updateConversationCount(id: String, messageCount: Long, updatedAt: Long)
    suspend fun updateConversationTitle(id: String, title: String, updatedAt: Long)

    /**
     * The vector is stored as raw bytes, together with its dims and the contentHash of the text it
     * was built from.
     */
    suspend fun upsertMessageEmbedding(messageId: String, conversationId: String, businessId: String, model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long)
    suspend fun listMessageEmbeddings(conversationId: String? = null, businessId: String? = null): List<MessageEmbeddingRecord>
    suspend fun deleteMessageEmbeddingsForConversation(conversationId: String)
    suspend fun messageEmbeddingHashes(conversationId: String): List<MessageEmbeddingHashRow>
    /**
     * Returned as a set, so a message id is present at most once.
     */
    suspend fun persistedMessageIds(conversationId: String): Set<String>
    /**
     * Image storage defaults to no-ops and empty results. An implementation that does not override
     * these keeps no images and reports none.
     */
    suspend fun insertMessageImage(record: MessageImageRecord) {}
    suspend fun listMessageImagesForConversation(conversationId: String): List<MessageImageRecord> { return emptyList() }
    suspend fun messageImagePathsForConversation(conversationId: String): List<String> { return emptyList() }
    suspend fun deleteMessageImagesForConversation(conversationId: String) {}
    suspend fun setConversationPrivateMode(id: String, privateMode: Boolean, updatedAt: Long) {}
    /**
     * The default reports false for every conversation whatever setConversationPrivateMode was
     * given, unless both are overridden.
     */
    suspend fun getConversationPrivateMode(id: String): Boolean { return false }

    /**
     * The default reports all five counters as zero. It sits alongside the other tool-call
     * members, whose defaults store nothing and count nothing.
     */
    suspend fun toolCallStatsSince(since: Long): ToolCallStats { return ToolCallStats(0L, 0L, 0L, 0L, 0L) }
    suspend fun toolCallsByToolSince(since: Long): List<ToolCallGroup> { return emptyList() }
    suspend fun countToolCalls(): Long { return 0L }
    suspend fun deleteToolCallsBefore(before: Long) {}
    suspend fun clearToolCalls() {}
    suspend fun insertToolCall(createdAt: Long, toolName: String, durationMs: Long, success: Boolean, tokenEstimate: Long) {}

    suspend fun insertAgentRun(run: AgentRunRecord)
    /**
     * transcriptJson and transcriptPath default to null, so a status update can omit the
     * transcript.
     */
    suspend fun updateAgentRunStatus(id: String, status: String, completedAt: Long?, inputTokens: Long, outputTokens: Long, costMicros: Long, editCount: Long, transcriptJson: String? = null, transcriptPath: String? = null)
    suspend fun listAgentRuns(limit: Long = 50): List<AgentRunRecord>
    suspend fun getAgentRunById(id: String): AgentRunRecord?
    suspend fun deleteAgentRunsByIds(ids: List<String>)
    /**
     * keep is a count of runs. The result is a list of AgentRunPruneCandidate entries, which can
     * be passed by id to deleteAgentRunsByIds above.
     */
    suspend fun listAgentRunsBeyond(keep: Long): List<AgentRunPruneCandidate>

    suspend fun insertModelCall(call: ModelCallRecord)
    suspend fun modelCallsSince(since: Long): List<ModelCallRecord>
    suspend fun countModelCalls(): Long
    suspend fun modelCallsByModelSince(since: Long): List<ModelCallGroup>
    suspend fun modelCallStatsSince(since: Long): ModelCallStats

    /**
     * The Long result is an entity id of the kind addRelation takes as fromId and toId.
     */
    suspend fun upsertEntity(kind: String, name: String, summary: String, payload: String): Long
    suspend fun addRelation(fromId: Long, toId: Long, relation: String, payload: String?)
    suspend fun findEntity(kind: String, name: String): KgEntity?
    suspend fun searchEntities(query: String, limit: Int): List<KgEntity>
    suspend fun listEntities(kind: String?, limit: Int): List<KgEntity>
    suspend fun relatedTo(entityId: Long): List<KgRelation>
    suspend fun listSyncableEntities(): List<KgEntity>
    /**
     * remoteId is nullable and syncedAt is not, so an entity can be inserted as synced before it
     * has a remote id.
     */
    suspend fun insertTeamEntity(kind: String, name: String, summary: String?, payload: String?, createdAt: Long, updatedAt: Long, remoteId: String?, syncedAt: Long): Long
    suspend fun updateTeamEntity(id: Long, summary: String?, payload: String?, updatedAt: Long, origin: String, remoteId: String?, syncedAt: Long)
    suspend fun deleteTeamEntity(id: Long)
    suspend fun markEntitySynced(id: Long, remoteId: String?, syncedAt: Long)

    suspend fun upsertChunkEmbedding(chunkId: Long, model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long)
    suspend fun listEmbeddings(directoryId: Long? = null): List<ChunkEmbeddingRecord>
    /**
     * Pages by a chunk-id cursor, afterChunkId, plus a page size, instead of an offset. A null
     * directoryId is accepted.
     */
    suspend fun listEmbeddingsPage(directoryId: Long?, afterChunkId: Long, pageSize: Long): List<ChunkEmbeddingRecord>
    suspend fun deleteEmbeddingsForFile(fileId: Long)
    suspend fun deleteChunksForFile(fileId: Long)
    suspend fun countEmbeddings(): Long
    suspend fun embeddingHashesForDirectory(directoryId: Long): List<EmbeddingHashRow>

    /**
     * businessId is nullable, and a missing state comes back as null.
     */
    suspend fun getKnowledgeSyncState(businessId: String?): KnowledgeSyncStateRow?
    suspend fun setKnowledgeSyncState(state: KnowledgeSyncStateRow)

    /**
     * Lineage defaults store nothing and find nothing. The by-id lookup defaults to null.
     */
    suspend fun upsertLineage(row: LocalModelLineageRow) {}
    suspend fun selectLineage(): List<LocalModelLineageRow> { return emptyList() }
    suspend fun selectLineageById(id: String): LocalModelLineageRow? { return null }
    suspend fun selectLineageByParent(parentModelId: String): List<LocalModelLineageRow> { return emptyList() }
    suspend fun selectLineageByJob(jobId: String): List<LocalModelLineageRow> { return emptyList() }
    suspend fun markLineageMissing(id: String, updatedAt: Long) {}

    suspend fun upsertTrainingDataset(dataset: DatasetInfo) {}
    suspend fun selectTrainingDatasets(): List<DatasetInfo> { return emptyList() }
    suspend fun selectTrainingDataset(id: String): DatasetInfo? { return null }
    /**
     * Reports the insert through a Boolean, and the default is false. The idempotency lookup below
     * is limited to jobs since sinceMillis.
     */
    suspend fun insertTrainingJob(job: TrainingJobRecord): Boolean { return false }
    suspend fun selectTrainingJob(id: String): TrainingJobRecord? { return null }
    suspend fun selectTrainingJobByIdempotencyKey(key: String, sinceMillis: Long): TrainingJobRecord? { return null }
    /**
     * Every filter defaults to null with a limit of 50. beforeCreatedAt is a createdAt cursor for
     * fetching older pages.
     */
    suspend fun selectTrainingJobs(state: JobState? = null, kind: JobKind? = null, limit: Long = 50, beforeCreatedAt: Long? = null): List<TrainingJobRecord> { return emptyList() }
    suspend fun updateTrainingJob(job: TrainingJobRecord) {}
    /**
     * The caller passes a function from the current record to the new one. The default returns
     * null without calling mutate.
     */
    suspend fun updateTrainingJobAtomically(id: String, mutate: (TrainingJobRecord) -> TrainingJobRecord): TrainingJobRecord? { return null }
    suspend fun insertTrainingAttempt(attempt: TrainingAttemptRecord) {}
    suspend fun updateTrainingAttempt(attempt: TrainingAttemptRecord) {}
    suspend fun selectTrainingAttempts(jobId: String): List<TrainingAttemptRecord> { return emptyList() }
    suspend fun upsertTrainingAttempt(attempt: TrainingAttemptRecord) {}
    suspend fun deleteTrainingMetricsForJob(jobId: String) {}
    suspend fun insertTrainingMetrics(rows: List<TrainingMetricRow>) {}
    /**
     * Returns metrics after the given step, optionally limited to one kind.
     */
    suspend fun selectTrainingMetrics(jobId: String, afterStep: Long, kind: String? = null): List<TrainingMetricRow> { return emptyList() }
    /**
     * The default returns 0L as the sample id without storing anything.
     */
    suspend fun insertTestSample(sample: ModelTestSample): Long { return 0L }
    suspend fun selectTestSamples(modelId: String): List<ModelTestSample> { return emptyList() }
    /**
     * Marks the listed sample ids as exported to datasetId. The default does nothing.
     */
    suspend fun markTestSamplesExported(ids: List<Long>, datasetId: String) {}

    /**
     * symbolId and parentChunkId are nullable, so a chunk can exist with no owning symbol and no
     * parent chunk.
     */
    suspend fun insertChunk(fileId: Long, symbolId: Long?, kind: String, name: String?, startLine: Long, endLine: Long, content: String, parentChunkId: Long?): Long

    suspend fun countImports(): Long
    suspend fun countFileDependencies(): Long
    suspend fun insertImport(fileId: Long, importedName: String, importedPath: String, kind: String): Long
    suspend fun getImportsForFile(fileId: Long): List<FileImport>
    /**
     * importedName is nullable, so the lookup can match on path alone. The result is plain
     * strings.
     */
    suspend fun getImportedBy(importedPath: String, importedName: String?): List<String>
    suspend fun insertFileDependency(sourceFileId: Long, targetFileId: Long)
    suspend fun getDependenciesForFile(fileId: Long): List<DependencyResult>
    suspend fun getDependentsOfFile(fileId: Long): List<DependencyResult>
    suspend fun deleteImportsForFile(fileId: Long)
    suspend fun deleteFileDependenciesForFile(sourceFileId: Long)

    suspend fun countTypeRelations(): Long
    /**
     * parentSymbolId is nullable, so a relation can be recorded by parentName before the parent
     * symbol is known. resolveTypeRelations is declared per directory.
     */
    suspend fun insertTypeRelation(childSymbolId: Long, parentName: String, parentSymbolId: Long?, kind: String): Long
    suspend fun resolveTypeRelations(directoryId: Long)
    suspend fun getParentsOfType(symbolName: String): List<TypeRelationResult>
    suspend fun getChildrenOfType(parentName: String): List<TypeChildResult>
    suspend fun deleteTypeRelationsForFile(fileId: Long)

    suspend fun insertOrReplaceFileMetrics(fileId: Long, metrics: FileMetrics)

    suspend fun getMetricsSummary(directoryId: Long? = null): ProjectMetricsSummary
    suspend fun getAllFileMetrics(directoryId: Long? = null): List<FileMetricsResult>

    suspend fun countFileMetrics(): Long
    suspend fun deleteFileMetrics(fileId: Long)

    suspend fun countCallEdges(): Long
    /**
     * calleeSymbolId is nullable for the same reason: an edge can be stored with only calleeName
     * and resolved later per directory.
     */
    suspend fun insertCallEdge(callerSymbolId: Long, callerFileId: Long, calleeName: String, calleeSymbolId: Long?, lineNumber: Long): Long
    suspend fun resolveCallEdges(directoryId: Long)
    suspend fun getCallersForSymbolName(name: String): List<CallGraphEntry>
    /**
     * Unlike the lookup by name above it, this lookup by symbol id has a default that returns an
     * empty list.
     */
    suspend fun getCallersForSymbolId(symbolId: Long): List<CallGraphEntry> { return emptyList() }
    suspend fun getCalleesForSymbol(symbolId: Long): List<CallGraphEntry>
    suspend fun analyzeImpact(symbolName: String): ImpactAnalysisResult?
    suspend fun deleteCallEdgesForFile(fileId: Long)
    /**
     * Defaults to every directory and at most 200 results.
     */
    suspend fun findUnreferencedSymbols(directoryId: Long? = null, limit: Long = 200): List<DeadCodeResult>

    suspend fun getFileStructure(fullPath: String): List<FileStructureEntry>
    suspend fun getFileMetricsByPath(fullPath: String): FileMetricsResult?
    suspend fun getFilesAboveComplexity(threshold: Long, limit: Long = 50): List<FileMetricsResult>

    suspend fun getProjectOverview(): ProjectOverview
    /**
     * Each related list has its own cap: 8 callers, 8 callees and 5 tests by default. A null
     * result means no context is returned.
     */
    suspend fun getSymbolContext(name: String, maxCallers: Int = 8, maxCallees: Int = 8, maxTests: Int = 5): SymbolContext?

    suspend fun fetchFileIdsAndPathsByDirectoryId(directoryId: Long): List<Pair<Long, String>>

    suspend fun deleteSymbolsForFile(fileId: Long)
    suspend fun browseFileMetrics(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun browseCallEdges(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun browseImports(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun browseFileDependencies(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun browseCrossReferences(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun browseTypeRelations(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun countFilesForDirectory(directoryId: Long): Long
    /**
     * The defaults for both unresolved lookups return empty lists, and both apply methods do
     * nothing. The resolved maps are keyed and valued by Long.
     */
    suspend fun unresolvedCallEdges(directoryId: Long, limit: Long): List<UnresolvedCallEdge> {
        return emptyList()
    }
    suspend fun applyCallEdgeResolutions(resolved: Map<Long, Long>) {}
    suspend fun unresolvedTypeRelations(directoryId: Long, limit: Long): List<UnresolvedTypeRelation> {
        return emptyList()
    }
    suspend fun applyTypeRelationResolutions(resolved: Map<Long, Long>) {}
}

private const val SQL_IN_LIST_CHUNK = 500
/**
 * Log tag shared by every decoder below when it logs an unreadable value.
 */
private const val TRAINING_TAG = "AppDataRepository"

// Row decoders degrade instead of throwing: toTrainingJobRecord skips a row it cannot read
// (every caller handles the null result); the others substitute a neutral value and log it.
private val StringListSerializer = ListSerializer(String.serializer())

/**
 * Used by toModelTestSample to decode a row's promptJson into PromptMessage values. It is
 * internal, so other files in the module can use it as well.
 */
internal val PromptListSerializer = ListSerializer(PromptMessage.serializer())

/**
 * The arguments are positional, so their order must match ConversationMessageRecord's parameter
 * order. Swapping two same-typed neighbours, such as id and conversationId, would still compile
 * but store the wrong values.
 */
internal fun Conversation_messages.toMessageRecord(): ConversationMessageRecord = ConversationMessageRecord(
    id,
    conversationId,
    seq,
    turnId,
    role,
    content,
    toolName,
    toolCallsJson,
    createdAt,
)

/**
 * Always produces JSON text, even for an empty list, which becomes []. A stored value of []
 * therefore means an empty list, and a null column means no list at all.
 */
private fun encodeStringList(values: List<String>): String =
    trainingJson.encodeToString(StringListSerializer, values)

/**
 * Decodes a JSON string list column. A null column is absent; a present but unparseable one is
 * logged and also read as absent. Callers choose the fallback.
 */
private fun decodeStringList(json: String?, column: String, rowId: String): List<String>? {
    // Returns before parsing, so an absent column is never logged.
    if (json == null) return null
    return try {
        trainingJson.decodeFromString(StringListSerializer, json)
    } catch (e: IllegalArgumentException) {
        Logger.w(TRAINING_TAG, "Unreadable $column on row $rowId; reading it as absent", e)
        null
    }
}

/**
 * Converts a job record for storage. Enums become their wire strings and Int fields widen to Long.
 * failureRetryable becomes a 0/1 flag, so true is stored as 1L, and null stays null.
 * outputModelIds is always encoded, so the column is never null on write.
 */
internal fun TrainingJobRecord.toRow(): Training_jobs = Training_jobs(
    id = id,
    kind = kind.wire,
    state = state.wire,
    phase = phase,
    name = name,
    specJson = specJson,
    specHash = specHash,
    specVersion = specVersion?.toLong(),
    resolvedHash = resolvedHash,
    host = host,
    backend = backend,
    runtimeProfile = runtimeProfile,
    runDir = runDir,
    attempt = attempt.toLong(),
    stepsDone = stepsDone,
    stepsTotal = stepsTotal,
    lastLoss = lastLoss,
    lastEvalLoss = lastEvalLoss,
    baselineEvalLoss = baselineEvalLoss,
    etaSeconds = etaSeconds,
    lastSeq = lastSeq,
    checkpointPath = checkpointPath,
    resumeFidelity = resumeFidelity?.wire,
    stopReason = stopReason?.wire,
    parkedReason = parkedReason?.wire,
    failureCode = failureCode,
    failureMessage = failureMessage,
    failureHint = failureHint,
    failureRetryable = failureRetryable?.toSqlFlag(),
    outputModelIds = encodeStringList(outputModelIds),
    parentJobId = parentJobId,
    parentModelId = parentModelId,
    submittedBy = submittedBy,
    idempotencyKey = idempotencyKey,
    priority = priority.toLong(),
    createdAt = createdAt,
    startedAt = startedAt,
    updatedAt = updatedAt,
    finishedAt = finishedAt,
    purgedAt = purgedAt,
)

/**
 * Returns null for a row this code cannot represent. That happens when kind or state is unknown,
 * or when stopReason or parkedReason holds a value that fromWire does not recognise. A null
 * stopReason or parkedReason column is accepted. For example, state set to an unrecognised string
 * skips the row, while stopReason null with a known kind and state passes. resumeFidelity is not
 * part of this check.
 */
internal fun Training_jobs.toTrainingJobRecord(): TrainingJobRecord? {
    val kind = JobKind.fromWire(this.kind)
    val state = JobState.fromWire(this.state)
    val stopReason = StopReason.fromWire(this.stopReason)
    val parkedReason = ParkedReason.fromWire(this.parkedReason)
    if (kind == null || state == null ||
        (this.stopReason != null && stopReason == null) ||
        (this.parkedReason != null && parkedReason == null)
    ) {
        Logger.w(
            TRAINING_TAG,
            "Skipping training job $id: kind '${this.kind}' / state '${this.state}' / " +
                "stopReason '${this.stopReason}' / parkedReason '${this.parkedReason}' is unknown " +
                "to this version",
        )
        return null
    }
    // Reverses toRow. Long fields narrow back to Int. Any nonzero failure flag reads as true, so
    // 2L reads as true. Unreadable outputModelIds reads as an empty list.
    return TrainingJobRecord(
        id = id,
        kind = kind,
        state = state,
        phase = phase,
        name = name,
        specJson = specJson,
        specHash = specHash,
        specVersion = specVersion?.toInt(),
        resolvedHash = resolvedHash,
        host = host,
        backend = backend,
        runtimeProfile = runtimeProfile,
        runDir = runDir,
        attempt = attempt.toInt(),
        stepsDone = stepsDone,
        stepsTotal = stepsTotal,
        lastLoss = lastLoss,
        lastEvalLoss = lastEvalLoss,
        baselineEvalLoss = baselineEvalLoss,
        etaSeconds = etaSeconds,
        lastSeq = lastSeq,
        checkpointPath = checkpointPath,
        resumeFidelity = ResumeFidelity.fromWire(resumeFidelity),
        stopReason = stopReason,
        parkedReason = parkedReason,
        failureCode = failureCode,
        failureMessage = failureMessage,
        failureHint = failureHint,
        failureRetryable = failureRetryable?.let { it != 0L },
        outputModelIds = decodeStringList(outputModelIds, "outputModelIds", id).orEmpty(),
        parentJobId = parentJobId,
        parentModelId = parentModelId,
        submittedBy = submittedBy,
        idempotencyKey = idempotencyKey,
        priority = priority.toInt(),
        createdAt = createdAt,
        startedAt = startedAt,
        updatedAt = updatedAt,
        finishedAt = finishedAt,
        purgedAt = purgedAt,
    )
}

/**
 * Widens the attempt number and exit values to Long and stores resumeFidelity and endState as
 * their wire strings. A null exitCode or exitSignal stays null.
 */
internal fun TrainingAttemptRecord.toRow(): Training_attempts = Training_attempts(
    jobId = jobId,
    attempt = attempt.toLong(),
    rootPid = rootPid,
    rootStartedAt = rootStartedAt,
    workerPid = workerPid,
    resumedFrom = resumedFrom,
    resumeFidelity = resumeFidelity?.wire,
    ingestOffset = ingestOffset,
    exitCode = exitCode?.toLong(),
    exitSignal = exitSignal?.toLong(),
    endState = endState?.wire,
    startedAt = startedAt,
    endedAt = endedAt,
)

/**
 * Unlike the job decoder, this one never skips a row. resumeFidelity and endState are passed
 * straight to fromWire, and exitCode and exitSignal narrow from Long to Int.
 */
internal fun Training_attempts.toTrainingAttemptRecord(): TrainingAttemptRecord =
    TrainingAttemptRecord(
        jobId = jobId,
        attempt = attempt.toInt(),
        rootPid = rootPid,
        rootStartedAt = rootStartedAt,
        workerPid = workerPid,
        resumedFrom = resumedFrom,
        resumeFidelity = ResumeFidelity.fromWire(resumeFidelity),
        ingestOffset = ingestOffset,
        exitCode = exitCode?.toInt(),
        exitSignal = exitSignal?.toInt(),
        endState = JobState.fromWire(endState),
        startedAt = startedAt,
        endedAt = endedAt,
    )

/**
 * A null path is written as the empty string, which the reader turns back into null. parentIds
 * stays null when absent, while an empty list is written as [], so the two cases remain distinct.
 */
internal fun DatasetInfo.toRow(): Training_datasets = Training_datasets(
    id = id,
    sha256 = sha256,
    path = path.orEmpty(),
    sourceName = sourceName,
    formatGuess = formatGuess,
    rows = rows,
    sizeBytes = sizeBytes,
    origin = origin,
    parentIds = parentIds?.let { encodeStringList(it) },
    createdAt = createdAt,
)

/**
 * An unreadable parentIds column is logged and read as null, the same as an absent one.
 */
internal fun Training_datasets.toDatasetInfo(): DatasetInfo = DatasetInfo(
    id = id,
    sha256 = sha256,
    rows = rows,
    sizeBytes = sizeBytes,
    formatGuess = formatGuess,
    sourceName = sourceName,
    origin = origin,
    parentIds = decodeStringList(parentIds, "parentIds", id),
    createdAt = createdAt,
    // An empty path stands for no path, as toRow writes it.
    path = path.takeIf { it.isNotEmpty() },
)

/**
 * A one-way, field-for-field copy. The named arguments keep each column tied to its field,
 * whatever the parameter order.
 */
internal fun Local_model_lineage.toLineageRow(): LocalModelLineageRow = LocalModelLineageRow(
    id = id,
    origin = origin,
    kind = kind,
    format = format,
    location = location,
    path = path,
    sha256 = sha256,
    sizeBytes = sizeBytes,
    arch = arch,
    paramCount = paramCount,
    quant = quant,
    ctxLen = ctxLen,
    chatTemplateSha = chatTemplateSha,
    baseRef = baseRef,
    parentModelId = parentModelId,
    jobId = jobId,
    specHash = specHash,
    resolvedHash = resolvedHash,
    datasetSha256 = datasetSha256,
    verification = verification,
    status = status,
    displayName = displayName,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

/**
 * The prompt is the only decoded field here. Other columns are copied, and verdict goes through
 * Verdict.fromWire.
 */
internal fun Model_test_samples.toModelTestSample(): ModelTestSample = ModelTestSample(
    id = id,
    modelId = modelId,
    compareModelId = compareModelId,
    jobId = jobId,
    source = source,
    prompt = try {
        // The explicit serializer decodes the stored JSON into a list of PromptMessage values. A
        // parse failure is caught just below, so one bad row does not break a listing.
        trainingJson.decodeFromString<List<PromptMessage>>(PromptListSerializer, promptJson)
    } catch (e: IllegalArgumentException) {
        // Only IllegalArgumentException is caught. The row then keeps its other fields with an
        // empty prompt list.
        Logger.w(TRAINING_TAG, "Unreadable promptJson on model_test_samples row $id; reading it as empty", e)
        emptyList()
    },
    output = output,
    verdict = Verdict.fromWire(verdict),
    correction = correction,
    exportedTo = exportedTo,
    createdAt = createdAt,
)

/**
 * Encodes true as 1L and false as 0L. The job decoder reads any nonzero value back as true.
 */
private fun Boolean.toSqlFlag(): Long = if (this) 1L else 0L
