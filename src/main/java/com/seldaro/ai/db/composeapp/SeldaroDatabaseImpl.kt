/*
 * Defines version 1 of the SQLDelight schema for SeldaroDatabase and a factory for it, both
 * working on suspending driver results. Callers reach the schema through the `schema` extension on
 * the KClass and build a database through `newInstance`. Both route to a private implementation,
 * so no other code can name it. Creating the schema runs every statement in CREATE_STATEMENTS in
 * list order, awaiting each one before the next, so each table exists before its indexes.
 * Migration runs nothing, so the schema holds only the tables listed here.
 */
package com.seldaro.ai.db.composeapp

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.seldaro.ai.db.SeldaroAIQueries
import com.seldaro.ai.db.SeldaroDatabase
import kotlin.reflect.KClass

/**
 * Lets callers write SeldaroDatabase::class.schema without naming the private implementation.
 * Every read returns the same Schema object. Its create and migrate return AsyncValue results,
 * which must be awaited before the tables can be relied on.
 */
internal val KClass<SeldaroDatabase>.schema: SqlSchema<QueryResult.AsyncValue<Unit>>
    get() = SeldaroDatabaseImpl.Schema

/**
 * Each call makes a new database and a new query object over the driver it is given. Nothing here
 * closes that driver, so its lifetime stays with the caller, who may share it between several
 * instances.
 */
internal fun KClass<SeldaroDatabase>.newInstance(driver: SqlDriver): SeldaroDatabase =
    SeldaroDatabaseImpl(driver)

/**
 * Transaction handling comes from SuspendingTransacterImpl, which runs its work through the
 * driver's suspending calls. The class is private, so the two extensions above are the only way to
 * get one.
 */
private class SeldaroDatabaseImpl(driver: SqlDriver) : SuspendingTransacterImpl(driver), SeldaroDatabase {
    // Built once at construction over the same driver the transacter uses. Every access to this
    // property on one instance returns the same query object.
    override val seldaroAIQueries: SeldaroAIQueries = SeldaroAIQueries(driver)

    // A single shared object, so `schema` and any direct use of Schema see the same version and
    // the same create and migrate behaviour.
    object Schema : SqlSchema<QueryResult.AsyncValue<Unit>> {
        // Fixed at 1, and migrate below runs nothing for any version pair. Raising this number
        // alone adds no tables or columns to a database that already exists; only create, run on a
        // fresh database, builds the list below.
        override val version: Long
            get() = 1

        // Each statement goes to the driver with a null identifier and zero parameters. In
        // SQLDelight a null identifier means the statement is not cached for reuse, which fits
        // one-off DDL. If a statement fails, its await throws out of this AsyncValue and the
        // statements after it never run. The statements have no IF NOT EXISTS, so running create
        // on a database that already has these tables fails at the first table.
        override fun create(driver: SqlDriver): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
            // Awaiting inside the loop keeps the statements strictly in order. For example,
            // "CREATE INDEX files_directory" starts only after "CREATE TABLE files" has finished,
            // which the index needs.
            for (statement in CREATE_STATEMENTS) driver.execute(null, statement, 0).await()
        }

        // The body is empty, so for any oldVersion and newVersion nothing is executed. The
        // AfterVersion callbacks passed in are never invoked either, and the call simply
        // completes.
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {}
    }
}

/**
 * Each entry is exactly one SQL statement, and trimIndent strips the shared indentation and the
 * blank first and last lines of the raw strings; the one-line index strings pass through
 * unchanged. Links such as fileId, symbolId and jobId are plain INTEGER or TEXT columns with no
 * FOREIGN KEY clauses, so the database neither checks them nor cascades deletes. Duplicates are
 * rejected only where a key says so: directories.path, file_metrics.fileId, the (sourceFileId,
 * targetFileId) pair, the (messageId, model) and (jobId, attempt) primary keys, and
 * chunk_embeddings.chunkId, which allows one row per chunk.
 */
private val CREATE_STATEMENTS = listOf(
    """
    CREATE TABLE directories (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      path TEXT NOT NULL UNIQUE,
      name TEXT NOT NULL,
      lastIndexed INTEGER,
      fileCount INTEGER NOT NULL DEFAULT 0,
      bookmark BLOB
    )
    """,
    """
    CREATE TABLE files (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      directoryId INTEGER NOT NULL,
      relativePath TEXT NOT NULL,
      fullPath TEXT NOT NULL,
      content TEXT,
      language TEXT,
      sizeBytes INTEGER,
      modifiedDate INTEGER,
      lastIndexed INTEGER,
      contentHash TEXT
    )
    """,
    "CREATE INDEX files_directory ON files(directoryId)",
    "CREATE INDEX files_fullPath ON files(fullPath)",
    """
    CREATE TABLE symbols (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      fileId INTEGER NOT NULL,
      name TEXT NOT NULL,
      kind TEXT NOT NULL,
      lineNumber INTEGER,
      signature TEXT,
      endLine INTEGER,
      parentSymbolId INTEGER
    )
    """,
    "CREATE INDEX symbols_file ON symbols(fileId)",
    "CREATE INDEX symbols_name ON symbols(name)",
    """
    CREATE TABLE chunks (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      fileId INTEGER NOT NULL,
      symbolId INTEGER,
      kind TEXT NOT NULL,
      name TEXT,
      startLine INTEGER NOT NULL,
      endLine INTEGER NOT NULL,
      content TEXT NOT NULL,
      parentChunkId INTEGER
    )
    """,
    "CREATE INDEX chunks_file ON chunks(fileId)",
    """
    CREATE TABLE imports (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      fileId INTEGER NOT NULL,
      importedName TEXT NOT NULL,
      importedPath TEXT,
      kind TEXT
    )
    """,
    "CREATE INDEX imports_file ON imports(fileId)",
    """
    CREATE TABLE file_dependencies (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      sourceFileId INTEGER NOT NULL,
      targetFileId INTEGER NOT NULL,
      UNIQUE(sourceFileId, targetFileId)
    )
    """,
    """
    CREATE TABLE call_edges (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      callerSymbolId INTEGER NOT NULL,
      callerFileId INTEGER NOT NULL,
      calleeName TEXT NOT NULL,
      calleeSymbolId INTEGER,
      lineNumber INTEGER NOT NULL
    )
    """,
    "CREATE INDEX call_edges_caller_file ON call_edges(callerFileId)",
    "CREATE INDEX call_edges_callee_name ON call_edges(calleeName)",
    """
    CREATE TABLE type_relations (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      childSymbolId INTEGER NOT NULL,
      parentName TEXT NOT NULL,
      parentSymbolId INTEGER,
      kind TEXT NOT NULL
    )
    """,
    """
    CREATE TABLE cross_references (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      symbolId INTEGER NOT NULL,
      referencingFileId INTEGER NOT NULL,
      lineNumber INTEGER NOT NULL,
      context TEXT
    )
    """,
    "CREATE INDEX cross_references_symbol ON cross_references(symbolId)",
    """
    CREATE TABLE file_metrics (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      fileId INTEGER NOT NULL UNIQUE,
      totalLines INTEGER NOT NULL,
      codeLines INTEGER NOT NULL,
      commentLines INTEGER NOT NULL,
      blankLines INTEGER NOT NULL,
      cyclomaticComplexity INTEGER NOT NULL,
      maxFunctionComplexity INTEGER NOT NULL,
      functionCount INTEGER NOT NULL,
      classCount INTEGER NOT NULL,
      avgFunctionLength REAL NOT NULL
    )
    """,
    """
    CREATE TABLE chunk_embeddings (
      chunkId INTEGER PRIMARY KEY,
      model TEXT NOT NULL,
      dims INTEGER NOT NULL,
      vector BLOB NOT NULL,
      contentHash TEXT NOT NULL,
      updatedAt INTEGER NOT NULL
    )
    """,
    """
    CREATE TABLE conversations (
      id TEXT PRIMARY KEY,
      title TEXT NOT NULL,
      createdAt INTEGER NOT NULL,
      updatedAt INTEGER NOT NULL,
      messageCount INTEGER NOT NULL DEFAULT 0,
      businessId TEXT NOT NULL DEFAULT '',
      workspaceId TEXT NOT NULL DEFAULT '',
      private_mode INTEGER NOT NULL DEFAULT 0
    )
    """,
    """
    CREATE TABLE conversation_messages (
      id TEXT PRIMARY KEY,
      conversationId TEXT NOT NULL,
      seq INTEGER NOT NULL,
      turnId TEXT NOT NULL,
      role TEXT NOT NULL,
      content TEXT NOT NULL,
      toolName TEXT,
      toolCallsJson TEXT,
      createdAt INTEGER NOT NULL
    )
    """,
    "CREATE INDEX conversation_messages_conversation ON conversation_messages(conversationId, seq)",
    """
    CREATE TABLE message_embeddings (
      messageId TEXT NOT NULL,
      conversationId TEXT NOT NULL,
      businessId TEXT NOT NULL,
      model TEXT NOT NULL,
      dims INTEGER NOT NULL,
      vector BLOB NOT NULL,
      contentHash TEXT NOT NULL,
      updatedAt INTEGER NOT NULL,
      PRIMARY KEY (messageId, model)
    )
    """,
    """
    CREATE TABLE message_images (
      id TEXT PRIMARY KEY,
      messageId TEXT NOT NULL,
      conversationId TEXT NOT NULL,
      ordinal INTEGER NOT NULL,
      mediaType TEXT NOT NULL,
      byteSize INTEGER NOT NULL,
      filePath TEXT,
      base64 TEXT,
      createdAt INTEGER NOT NULL
    )
    """,
    """
    CREATE TABLE kg_entities (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      kind TEXT NOT NULL,
      name TEXT NOT NULL,
      summary TEXT,
      payload TEXT,
      createdAt INTEGER NOT NULL,
      updatedAt INTEGER NOT NULL,
      origin TEXT NOT NULL DEFAULT 'local',
      remoteId TEXT,
      syncedAt INTEGER
    )
    """,
    """
    CREATE TABLE kg_relations (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      fromId INTEGER NOT NULL,
      toId INTEGER NOT NULL,
      relation TEXT NOT NULL,
      payload TEXT,
      createdAt INTEGER NOT NULL
    )
    """,
    """
    CREATE TABLE knowledge_sync_state (
      businessId TEXT PRIMARY KEY,
      serverCursor TEXT,
      lastPushAt INTEGER,
      lastPullAt INTEGER
    )
    """,
    """
    CREATE TABLE agent_runs (
      id TEXT PRIMARY KEY,
      title TEXT NOT NULL,
      prompt TEXT NOT NULL,
      model TEXT NOT NULL,
      providerId TEXT NOT NULL,
      status TEXT NOT NULL,
      source TEXT NOT NULL,
      startedAt INTEGER NOT NULL,
      completedAt INTEGER,
      inputTokens INTEGER NOT NULL,
      outputTokens INTEGER NOT NULL,
      costMicros INTEGER NOT NULL,
      transcriptJson TEXT,
      transcriptPath TEXT,
      editCount INTEGER NOT NULL,
      agentId TEXT,
      agentVersion TEXT
    )
    """,
    """
    CREATE TABLE ai_model_calls (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      createdAt INTEGER NOT NULL,
      source TEXT NOT NULL,
      providerId TEXT NOT NULL,
      modelId TEXT NOT NULL,
      inputTokens INTEGER NOT NULL,
      outputTokens INTEGER NOT NULL,
      isLocal INTEGER NOT NULL
    )
    """,
    """
    CREATE TABLE mcp_tool_calls (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      createdAt INTEGER NOT NULL,
      toolName TEXT NOT NULL,
      durationMs INTEGER NOT NULL,
      success INTEGER NOT NULL,
      tokenEstimate INTEGER NOT NULL
    )
    """,
    """
    CREATE TABLE local_model_lineage (
      id TEXT PRIMARY KEY,
      origin TEXT NOT NULL,
      kind TEXT NOT NULL,
      format TEXT NOT NULL,
      location TEXT NOT NULL,
      path TEXT NOT NULL,
      sha256 TEXT,
      sizeBytes INTEGER,
      arch TEXT,
      paramCount INTEGER,
      quant TEXT,
      ctxLen INTEGER,
      chatTemplateSha TEXT,
      baseRef TEXT,
      parentModelId TEXT,
      jobId TEXT,
      specHash TEXT,
      resolvedHash TEXT,
      datasetSha256 TEXT,
      verification TEXT,
      status TEXT NOT NULL,
      displayName TEXT NOT NULL,
      createdAt INTEGER NOT NULL,
      updatedAt INTEGER NOT NULL
    )
    """,
    """
    CREATE TABLE model_test_samples (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      modelId TEXT NOT NULL,
      compareModelId TEXT,
      jobId TEXT,
      source TEXT NOT NULL,
      promptJson TEXT NOT NULL,
      output TEXT NOT NULL,
      verdict TEXT,
      correction TEXT,
      exportedTo TEXT,
      createdAt INTEGER NOT NULL
    )
    """,
    """
    CREATE TABLE training_jobs (
      id TEXT PRIMARY KEY,
      kind TEXT NOT NULL,
      state TEXT NOT NULL,
      phase TEXT,
      name TEXT NOT NULL,
      specJson TEXT,
      specHash TEXT,
      specVersion INTEGER,
      resolvedHash TEXT,
      host TEXT NOT NULL,
      backend TEXT,
      runtimeProfile TEXT,
      runDir TEXT NOT NULL,
      attempt INTEGER NOT NULL,
      stepsDone INTEGER NOT NULL,
      stepsTotal INTEGER,
      lastLoss REAL,
      lastEvalLoss REAL,
      baselineEvalLoss REAL,
      etaSeconds INTEGER,
      lastSeq INTEGER NOT NULL,
      checkpointPath TEXT,
      resumeFidelity TEXT,
      stopReason TEXT,
      parkedReason TEXT,
      failureCode TEXT,
      failureMessage TEXT,
      failureHint TEXT,
      failureRetryable INTEGER,
      outputModelIds TEXT,
      parentJobId TEXT,
      parentModelId TEXT,
      submittedBy TEXT NOT NULL,
      idempotencyKey TEXT,
      priority INTEGER NOT NULL,
      createdAt INTEGER NOT NULL,
      startedAt INTEGER,
      updatedAt INTEGER NOT NULL,
      finishedAt INTEGER,
      purgedAt INTEGER
    )
    """,
    """
    CREATE TABLE training_attempts (
      jobId TEXT NOT NULL,
      attempt INTEGER NOT NULL,
      rootPid INTEGER,
      rootStartedAt INTEGER,
      workerPid INTEGER,
      resumedFrom TEXT,
      resumeFidelity TEXT,
      ingestOffset INTEGER NOT NULL,
      exitCode INTEGER,
      exitSignal INTEGER,
      endState TEXT,
      startedAt INTEGER NOT NULL,
      endedAt INTEGER,
      PRIMARY KEY (jobId, attempt)
    )
    """,
    """
    CREATE TABLE training_datasets (
      id TEXT PRIMARY KEY,
      sha256 TEXT NOT NULL,
      path TEXT NOT NULL,
      sourceName TEXT NOT NULL,
      formatGuess TEXT,
      rows INTEGER NOT NULL,
      sizeBytes INTEGER NOT NULL,
      origin TEXT NOT NULL,
      parentIds TEXT,
      createdAt INTEGER NOT NULL
    )
    """,
    """
    CREATE TABLE training_metrics (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      jobId TEXT NOT NULL,
      attempt INTEGER NOT NULL,
      step INTEGER NOT NULL,
      kind TEXT NOT NULL,
      loss REAL,
      lr REAL,
      gradNorm REAL,
      tokensSeen INTEGER,
      tokPerSec REAL,
      peakMemBytes INTEGER,
      createdAt INTEGER NOT NULL
    )
    """,
).map { it.trimIndent() }
