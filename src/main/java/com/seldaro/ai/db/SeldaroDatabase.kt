/*
 * Database entry point that exposes one query object and runs suspending transactions. Its
 * companion gets the asynchronous schema and builds instances from a SqlDriver, both through the
 * imported schema and newInstance extensions on the class reference. The companion also keeps a
 * hard-coded list of table names.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.seldaro.ai.db.composeapp.schema
import com.seldaro.ai.db.composeapp.newInstance

interface SeldaroDatabase : SuspendingTransacter {
    val seldaroAIQueries: SeldaroAIQueries

    companion object {
        /**
         * The schema yields asynchronous results, so creating or migrating with it has to run
         * where suspending or async work is allowed.
         */
        val Schema: SqlSchema<QueryResult.AsyncValue<Unit>>
            get() = SeldaroDatabase::class.schema

        /**
         * Lets callers write SeldaroDatabase(driver) as if it were a constructor call.
         */
        operator fun invoke(driver: SqlDriver): SeldaroDatabase = SeldaroDatabase::class.newInstance(driver)

        /** Names of all tables in the schema. */
        fun allTableNames(): List<String> = listOf(
            "agent_runs", "ai_model_calls", "call_edges", "chunk_embeddings",
            "chunks", "conversation_messages", "conversations", "cross_references", "directories",
            "file_dependencies", "file_metrics", "files", "imports", "kg_entities", "kg_relations",
            "knowledge_sync_state", "local_model_lineage", "mcp_tool_calls", "message_embeddings",
            "message_images", "model_test_samples", "symbols", "training_attempts", "training_datasets",
            "training_jobs", "training_metrics", "type_relations",
        )
    }
}
