package com.seldaro.storage.database

import com.seldaro.core.log.SeldaroLogger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * AppDatabase provides document-style CRUD operations backed by
 * SQLite — generated typed tables, with legacy data read from a generic documents table.
 *
 * In typed mode, each `@Serializable` class gets a real SQLite table with columns
 * from its fields. Queries use SQL WHERE clauses directly.
 *
 * Documents still stored as JSON strings in the old `documents` table are migrated
 * into the typed table the first time that table is ensured.
 */
class AppDatabase {

    companion object {
        /**
         * Volatile so the unlocked first read sees a fully constructed instance published by
         * another thread.
         */
        @Volatile
        private var instance: AppDatabase? = null
        private val instanceLock = Any()

        fun shared(): AppDatabase {
            // Double-checked: the lock is taken only while no instance exists, and the second
            // check stops two threads creating two instances.
            return instance ?: synchronized(instanceLock) {
                instance ?: AppDatabase().also { instance = it }
            }
        }
    }

    private val json = Json {
        // Lets stored JSON that has fields absent from the current class still decode.
        ignoreUnknownKeys = true
        // Default-valued fields are written too, so an `id` left at its default still appears and
        // can be extracted.
        encodeDefaults = true
    }
    private val sqlite = PlatformSqlite()

    /**
     * Serial lock protecting all mutable state.
     */
    private val lock = Any()

    /**
     * In-memory cache: collectionName → (docId → jsonString).
     * Loaded lazily on first access per collection.
     */
    private val collections = mutableMapOf<String, MutableMap<String, String>>()
    /**
     * Kept apart from `collections` because a failed load still leaves an empty placeholder map
     * there. Only this set says whether the contents are real.
     */
    private val loadedCollections = mutableSetOf<String>()

    /**
     * Tracks which collections have their table created
     * (so ensureTable only creates once per collection).
     */
    private val createdTables = mutableSetOf<String>()

    /**
     * Cached schemas per collection — avoids re-computing SchemaGenerator.getSchema() on every call.
     */
    private val schemas = mutableMapOf<String, SchemaGenerator.TableSchema>()

    /**
     * The configured (open) database name. `null` until the first successful open.
     * Set only once the database actually opened, so a failed `createDb` can be retried.
     */
    private var openedName: String? = null

    /**
     * Whether the local SQLite store is open and ready.
     */
    internal val isOpen: Boolean
        get() = synchronized(lock) { sqlite.isOpen }

    // ── Init ─────────────────────────────────────────────────────────────

    /**
     * Cheaply extract only the primary key from a JSON document string.
     * Uses kotlinx.serialization JsonObject parsing to extract just the `_id` or `id` field.
     */
    private fun extractIdFast(jsonStr: String): String? {
        return try {
            val obj = json.parseToJsonElement(jsonStr).jsonObject
            // `_id` is preferred when both keys exist. An object or array id is not a primitive
            // and yields null.
            val idElement = (obj["_id"]?.takeIf { it !is JsonNull } ?: obj["id"]?.takeIf { it !is JsonNull }) as? JsonPrimitive
            idElement?.content
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Configure (open) the local database.
     *
     * If a different database is already open, the call is ignored with a warning.
     * If the SQLite open fails, the database stays closed, a clear error is logged, and
     * all subsequent SDK reads return empty / writes throw `DatabaseNotOpenException` until
     * it succeeds.
     *
     * @param name the local database name.
     */
    fun createDb(name: String) {
        synchronized(lock) {
            val previous = openedName
            // Only a different name while the store is open is refused. The same name, or any name
            // after a failed open, goes on to `open`.
            if (previous != null && previous != name && sqlite.isOpen) {
                SeldaroLogger.w(
                    "AppDatabase",
                    "createDb('$name') ignored: the local database is already open as '$previous'",
                )
                return
            }

            // On failure open() leaves the database closed (sqlite.isOpen == false).
            sqlite.open(name)

            if (!sqlite.isOpen) {
                SeldaroLogger.e(
                    "AppDatabase",
                    "Database '$name' did NOT open: SDK reads return nothing and writes throw DatabaseNotOpenException until it does",
                    null,
                )
                return
            }

            // Open succeeded — record the name.
            openedName = name

            // Called with the database name as the collection name. No schema is cached for it, so
            // this reads through `sqlite.getAll`.
            getCollection(name)

            printLog("Database '$name' initialized")
        }
    }

    // ── Collections ─────────────────────────────────────────────────────

    /**
     * Extract the @Serializable class name from a KSerializer descriptor.
     * The serializer's serialName is the fully qualified class name — takes the last part.
     */
    private fun <T> collectionName(serializer: KSerializer<T>): String {
        // For example, "com.app.model.User" gives "User". A name without dots is used whole.
        return serializer.descriptor.serialName.split(".").last()
    }

    private fun printLog(value: Any?) {
        SeldaroLogger.d("AppDatabase", value.toString())
    }

    /**
     * Create the SQLite table for a collection if it doesn't exist yet.
     *
     * On first run: creates the typed table.
     * On schema change: reconciles by adding any missing columns via `ALTER TABLE ADD COLUMN`.
     * On first migration from `documents` table: bulk-inserts existing JSON into the typed table
     * and removes those rows from `documents`.
     */
    private fun ensureTable(name: String, serializer: KSerializer<*>) {
        synchronized(lock) {
            // The name is marked before the schema work runs, so if a later step throws, this
            // table is not ensured again in this session.
            if (name in createdTables) return
            // When the store is closed nothing is marked or cached, so a call after a successful
            // open still creates the table. Until then `schemas` has no entry, and callers return
            // early or with empty results.
            if (!sqlite.isOpen) return

            createdTables.add(name)
            // The schema is cached because every later call reads it from `schemas` instead of
            // recomputing it.
            val schema = SchemaGenerator.getSchema(name, serializer)
            schemas[name] = schema

            // Create table if it doesn't exist (no-op if it already exists)
            for (sql in schema.createTableSqls) {
                sqlite.execute(sql)
            }

            // Reconcile: add any columns that the current @Serializable class has but the table lacks.
            reconcileColumns(name, schema)

            // Create indexes
            createIndexes(schema)

            // Migrate any existing data from the old `documents` table into the new typed table
            migrateFromDocuments(name, schema)
        }
    }

    /**
     * Compare the actual table columns (via PRAGMA table_info) against the expected schema columns.
     * For any missing column, execute ALTER TABLE ADD COLUMN to extend the table.
     */
    private fun reconcileColumns(name: String, schema: SchemaGenerator.TableSchema) {
        // Must be inside synchronized(lock)

        // Read the actual columns from the existing table
        val existingColumns = try {
            // Single quotes are doubled for the SQL string literal, so o'k becomes 'o''k'.
            sqlite.queryColumn(
                "SELECT name FROM pragma_table_info('${name.replace("'", "''")}')",
                emptyList(),
            ).toSet()
        } catch (e: Exception) {
            // Couldn't read columns — skip reconciliation this time (not fatal)
            SeldaroLogger.e("AppDatabase", "reconcileColumns: pragma read failed for $name \u2014 ${e.message}", e)
            return
        }

        // An empty set is taken to mean the table was not found, so no column is added.
        if (existingColumns.isEmpty()) return // Table should exist but pragma returned nothing — skip

        // Add any columns present in the schema but missing from the table
        for (columnDef in schema.columns) {
            if (columnDef.columnName !in existingColumns) {
                // Each column has its own try, so one failed ALTER does not stop the remaining
                // columns.
                try {
                    sqlite.execute(
                        "ALTER TABLE \"$name\" ADD COLUMN \"${columnDef.columnName}\" ${columnDef.sqlType}",
                    )
                    SeldaroLogger.d(
                        "AppDatabase",
                        "reconcileColumns: added '${columnDef.columnName}' to $name",
                    )
                } catch (e: Exception) {
                    // Column addition failed — log and continue
                    SeldaroLogger.e(
                        "AppDatabase",
                        "reconcileColumns: failed to add '${columnDef.columnName}' to $name \u2014 ${e.message}",
                        e,
                    )
                }
            }
        }
    }

    /**
     * Create indexes for a collection.
     * MUST be called inside `synchronized(lock)`.
     */
    private fun createIndexes(schema: SchemaGenerator.TableSchema) {
        // Must be inside synchronized(lock)

        for (indexSql in schema.indexSqls) {
            // Each index has its own try, so one failure leaves the other indexes to be created.
            try {
                sqlite.execute(indexSql)
            } catch (e: Exception) {
                SeldaroLogger.e("AppDatabase", "createIndexes: ${e.message}", e)
            }
        }
    }

    /**
     * Migrate any existing data from the old `documents` table into the new typed table.
     * Only runs once per collection (after removal from `documents`, there's nothing to migrate).
     * Wraps the whole migration (insert all + delete from documents) in one transaction so a
     * partial failure can't strand rows in the typed table while still present in `documents`.
     * MUST be called inside `synchronized(lock)`.
     */
    private fun migrateFromDocuments(name: String, schema: SchemaGenerator.TableSchema) {
        // Must be inside synchronized(lock)

        val row = sqlite.getAll(name)
        // Nothing to migrate, so no transaction is opened.
        if (row.isEmpty()) return

        // Insert all old documents into the new typed table, then remove them from `documents`.
        sqlite.execute("BEGIN IMMEDIATE TRANSACTION")
        try {
            for ((docId, docJson) in row) {
                insertMigratedDocument(schema, docId, docJson)
            }
            // The legacy rows are deleted only after every insert succeeded. A rollback then
            // restores both tables together, and the next ensure finds the rows again.
            sqlite.executeParams("DELETE FROM documents WHERE collection = ?", listOf(name))
            sqlite.execute("COMMIT")
        } catch (e: Throwable) {
            // A failing ROLLBACK is swallowed so that the original exception is the one rethrown.
            try { sqlite.execute("ROLLBACK") } catch (_: Throwable) {}
            throw e
        }
    }

    /**
     * Insert one migrated document into its typed row and any `@list` child rows.
     * MUST be called inside `synchronized(lock)` (runs within the migration transaction).
     */
    private fun insertMigratedDocument(schema: SchemaGenerator.TableSchema, docId: String, docJson: String) {
        // Must be inside synchronized(lock)

        val values = SchemaGenerator.extractValues(schema, docJson)
        // The doc id binds to the first placeholder, followed by the column values in schema
        // order.
        sqlite.executeParams(schema.insertSql, listOf(docId) + values)

        val listValues = SchemaGenerator.extractListValues(schema, docId, docJson)
        for ((listDef, listRows) in listValues) {
            val childSql = SchemaGenerator.childInsertSql(listDef)
            for (rowParams in listRows) {
                sqlite.executeParams(childSql, rowParams)
            }
        }
    }

    // ── Cache + Init ────────────────────────────────────────────────────

    /**
     * Get or lazily build the in-memory collection cache.
     * Loads from typed table (or documents table while table doesn't exist yet).
     *
     * `loadedCollections` is set only on a **successful** load. A failed load (store closed or
     * a transient SQLite error) is NOT marked loaded: it falls through to an empty in-memory
     * cache for now but retries the next call. This prevents a transient startup failure from
     * pinning an entire collection to "always empty" for the rest of the session.
     */
    private fun getCollection(name: String): MutableMap<String, String> {
        synchronized(lock) {
            // Loading is retried only while the store is open. A closed store yields the empty
            // placeholder without marking the collection loaded.
            if (name !in loadedCollections && sqlite.isOpen) {
                try {
                    val schema = schemas[name]
                    // With no cached schema (table not yet ensured), rows come from
                    // `sqlite.getAll` instead of the typed table.
                    val loaded = if (schema != null) loadFromTypedTable(schema) else sqlite.getAll(name).toMutableMap()
                    collections[name] = loaded
                    loadedCollections.add(name)
                } catch (t: Throwable) {
                    // Log and fall through: the entry defaults to an empty map, but
                    // `loadedCollections` is NOT set, so the next call retries the load
                    // instead of leaving the collection empty forever.
                    SeldaroLogger.e("AppDatabase", "getCollection: load failed for $name, will retry: ${t.message}", t)
                }
            }
            // The same map instance is returned each time, so writes and removes made by callers
            // stay in the cache.
            return collections.getOrPut(name) { mutableMapOf() }
        }
    }

    /**
     * Load all rows from a typed table, merging `@list` child rows back into document JSON.
     * MUST be called inside `synchronized(lock)`.
     */
    private fun loadFromTypedTable(schema: SchemaGenerator.TableSchema): MutableMap<String, String> {
        val result = mutableMapOf<String, String>()
        val rowJsons = sqlite.queryColumn(schema.selectJsonSql, emptyList())
        for (row in rowJsons) {
            var rowJson = row
            // Rows without a readable id are skipped and never reach the cache.
            val docId = extractIdFast(rowJson) ?: continue
            if (schema.lists.isNotEmpty()) {
                rowJson = loadAndMergeLists(schema, docId, rowJson)
            }
            result[docId] = rowJson
        }
        return result
    }

    /**
     * Read `@list` child table rows and merge them into the parent JSON.
     * MUST be called inside `synchronized(lock)`.
     */
    private fun loadAndMergeLists(schema: SchemaGenerator.TableSchema, docId: String, parentJson: String): String {
        val childValues = mutableMapOf<String, String>()
        for (list in schema.lists) {
            val sql = SchemaGenerator.childSelectJsonSql(list)
            val itemJsons = sqlite.queryColumn(sql, listOf(docId))
            // Primitive items are wrapped as JSON strings. For example, items 1 and 2 become
            // ["1","2"].
            val json = if (list.isPrimitiveList) {
                "[${itemJsons.joinToString(",") { "\"${SchemaGenerator.escapeJsonString(it)}\"" }}]"
            } else {
                "[${itemJsons.joinToString(",")}]"
            }
            childValues[list.fieldName] = json
        }
        return SchemaGenerator.mergeListsIntoJson(parentJson, childValues)
    }

    // ── CRUD Operations (internal) ──────────────────────────────────────

    /**
     * Create a document. Documents without an id are not stored.
     * Returns the serialized JSON string.
     */
    fun <T> createDoc(data: T, serializer: KSerializer<T>): String {
        return synchronized(lock) {
            // Refuse to write when the store never opened; the caller decides how to handle it.
            if (!sqlite.isOpen) throw databaseNotOpen("createDoc(${collectionName(serializer)})")

            val collection = collectionName(serializer)
            SeldaroLogger.d("AppDatabase", "createDoc: collection=$collection, starting...")

            val jsonString = json.encodeToString(serializer, data)
            SeldaroLogger.d("AppDatabase", "createDoc: JSON serialized, length=${jsonString.length}")

            // A missing or unreadable id becomes "". The document is then not stored, but its JSON
            // is still returned.
            val docId = extractIdFast(jsonString) ?: ""
            SeldaroLogger.d("AppDatabase", "createDoc: extracted id='$docId', isEmpty=${docId.isEmpty()}")

            if (docId.isNotEmpty()) {
                ensureTable(collection, serializer)
                SeldaroLogger.d("AppDatabase", "createDoc: table ensured")

                val schema = schemas[collection]
                if (schema != null) {
                    val values = SchemaGenerator.extractValues(schema, jsonString)
                    SeldaroLogger.d("AppDatabase", "createDoc: executing SQL INSERT for id='$docId', values count=${values.size}")
                    SeldaroLogger.d("AppDatabase", "createDoc: SQL=${schema.insertSql}")

                    try {
                        sqlite.executeParams(schema.insertSql, listOf(docId) + values)
                        SeldaroLogger.d("AppDatabase", "createDoc: SQL INSERT complete")

                        val listValues = SchemaGenerator.extractListValues(schema, docId, jsonString)
                        for ((listDef, listRows) in listValues) {
                            // `@list` reconcile: delete old items then re-insert current set so
                            // updating a doc with fewer list items does not leave stale child rows
                            sqlite.executeParams(SchemaGenerator.childDeleteSql(listDef), listOf(docId))
                            val childSql = SchemaGenerator.childInsertSql(listDef)
                            for (rowParams in listRows) {
                                sqlite.executeParams(childSql, rowParams)
                            }
                        }

                        // Update cache only on a successful write — keeps cache in sync with SQLite
                        getCollection(collection)[docId] = jsonString
                        SeldaroLogger.d("AppDatabase", "createDoc: SUCCESS for id='$docId'")
                    } catch (t: Throwable) {
                        SeldaroLogger.e("AppDatabase", "createDoc: SQL failed for id='$docId', cache NOT updated: ${t.message}", t)
                        // Rethrown after logging so the caller sees the SQL failure.
                        throw t
                    }
                }
            } else {
                SeldaroLogger.e("AppDatabase", "createDoc: FAILED - id is empty! collection=$collection", null)
            }
            jsonString
        }
    }

    /**
     * Delete documents matching a mongo-style where query.
     */
    fun <T> delete(name: String, serializer: KSerializer<T>, query: Map<String, Any?>) {
        synchronized(lock) {
            ensureTable(name, serializer)

            // A null schema means `ensureTable` did nothing (store closed), and the delete is
            // silently skipped.
            val schema = schemas[name] ?: return
            val (whereClause, params) = SchemaGenerator.buildAndWhere(query, schema)

            // Find matching doc_ids before deleting — the cache is keyed by doc_id
            val docIds = sqlite.queryColumn("SELECT doc_id FROM \"$name\" WHERE $whereClause", params)
            val collctn = getCollection(name)
            for (docId in docIds) {
                collctn.remove(docId)
                for (list in schema.lists) {
                    sqlite.executeParams(SchemaGenerator.childDeleteSql(list), listOf(docId))
                }
            }

            // Reuses the same clause and params, so the rows deleted are exactly those whose ids
            // were collected above.
            val sql = "DELETE FROM \"$name\" WHERE $whereClause"
            sqlite.executeParams(sql, params)
        }
    }

    /**
     * Delete a document by ID.
     */
    fun <T> delete(name: String, serializer: KSerializer<T>, id: String) {
        synchronized(lock) {
            ensureTable(name, serializer)
            // SQLite rows are deleted only when the id was present in the in-memory cache.
            if (getCollection(name).remove(id) != null) {
                val schema = schemas[name]
                if (schema != null) {
                    // Remove `@list` child rows so nested array items do not accumulate
                    for (list in schema.lists) {
                        sqlite.executeParams(SchemaGenerator.childDeleteSql(list), listOf(id))
                    }
                    sqlite.executeParams("DELETE FROM \"$name\" WHERE doc_id = ?", listOf(id))
                }
            }
        }
    }

    /**
     * Find one document by ID. Delivers result(s) through [callBack].
     */
    fun <T> findOne(name: String, serializer: KSerializer<T>, id: String, callBack: (List<String>) -> Unit) {
        synchronized(lock) {
            ensureTable(name, serializer)
            // Served from the cache without running SQL, so list fields come back as stored at
            // write time.
            val doc = getCollection(name)[id]
            callBack(if (doc != null) mutableListOf(doc) else mutableListOf())
        }
    }

    /**
     * Find one document matching queries.
     */
    fun <T> findOne(
        name: String,
        serializer: KSerializer<T>,
        andQuery: Map<String, Any?>,
        callBack: (List<String>) -> Unit,
    ) {
        synchronized(lock) {
            ensureTable(name, serializer)

            // The callback is still invoked exactly once, with an empty list.
            val schema = schemas[name] ?: run { callBack(mutableListOf()); return }
            val (whereClause, params) = SchemaGenerator.buildAndWhere(andQuery, schema)
            // LIMIT 1 has no ORDER BY, so which of several matching rows is returned is up to
            // SQLite.
            val json = "${schema.selectJsonSql} WHERE $whereClause LIMIT 1"
            val doc = sqlite.queryColumn(json, params).firstOrNull()
            if (doc != null && schema.lists.isNotEmpty()) {
                // Extract doc_id for list loading
                val decoder = this.json
                val docId = try {
                    // Only `id` is read here, not `_id`. A document keyed by `_id` alone is
                    // returned without its list fields merged.
                    val obj = decoder.parseToJsonElement(doc) as? JsonObject
                    (obj?.get("id") as? JsonPrimitive)?.content
                } catch (_: Exception) { null }
                if (docId != null) {
                    callBack(mutableListOf(loadAndMergeLists(schema, docId, doc)))
                    return
                }
            }
            callBack(if (doc != null) mutableListOf(doc) else mutableListOf())
        }
    }

    /**
     * Find one document matching multiple queries.
     */
    fun <T> findOne(
        name: String,
        serializer: KSerializer<T>,
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        callBack: (List<String>) -> Unit,
    ) {
        synchronized(lock) {
            ensureTable(name, serializer)

            val schema = schemas[name] ?: run { callBack(mutableListOf()); return }
            val (andClause, andParams) = SchemaGenerator.buildAndWhere(andQuery, schema)
            val (orClause, orParams) = SchemaGenerator.buildOrWhere(orQuery, schema)
            // Parentheses keep the OR group together. Without them `a AND b OR c` would match any
            // row with `c`. The params are concatenated AND-first to match the order of the
            // placeholders.
            val json = "${schema.selectJsonSql} WHERE ($andClause) AND ($orClause) LIMIT 1"
            val doc = sqlite.queryColumn(json, andParams + orParams).firstOrNull()
            if (doc != null && schema.lists.isNotEmpty()) {
                val decoder = this.json
                val docId = try {
                    val obj = decoder.parseToJsonElement(doc) as? JsonObject
                    (obj?.get("id") as? JsonPrimitive)?.content
                } catch (_: Exception) { null }
                if (docId != null) {
                    callBack(mutableListOf(loadAndMergeLists(schema, docId, doc)))
                    return
                }
            }
            callBack(if (doc != null) mutableListOf(doc) else mutableListOf())
        }
    }

    /**
     * Find all documents matching a query.
     */
    fun <T> findAll(
        name: String,
        serializer: KSerializer<T>,
        andQuery: Map<String, Any?>,
        callBack: (List<String>) -> Unit,
    ) {
        synchronized(lock) {
            ensureTable(name, serializer)

            val schema = schemas[name] ?: run { callBack(mutableListOf()); return }
            SeldaroLogger.d("AppDatabase", "findAll: collection=$name, queryKeys=${andQuery.keys}")

            // Empty query: return the whole cached collection.
            if (andQuery.isEmpty()) {
                // An empty query is answered from the cache instead of SQL.
                val cached = getCollection(name).values.toMutableList()
                SeldaroLogger.d("AppDatabase", "findAll: empty query, returning ${cached.size} cached results")
                callBack(cached)
                return
            }

            val (whereClause, params) = SchemaGenerator.buildAndWhere(andQuery, schema)
            val json = "${schema.selectJsonSql} WHERE $whereClause"
            SeldaroLogger.d("AppDatabase", "findAll: executing SQL: $json")
            SeldaroLogger.d("AppDatabase", "findAll: params count=${params.size}")

            val results = sqlite.queryColumn(json, params)
            SeldaroLogger.d("AppDatabase", "findAll: SQL returned ${results.size} rows")

            // Merge `@list` data for each result.
            val merged = mergeListsForResults(schema, results)

            SeldaroLogger.d("AppDatabase", "findAll: after merge ${merged.size} results")
            callBack(merged)
        }
    }

    /**
     * Find all documents matching any OR query.
     */
    fun <T> findAllOr(
        name: String,
        serializer: KSerializer<T>,
        orQuery: Map<String, Any?>,
        callBack: (List<String>) -> Unit,
    ) {
        synchronized(lock) {
            ensureTable(name, serializer)
            val schema = schemas[name] ?: run { callBack(mutableListOf()); return }
            if (orQuery.isEmpty()) {
                // An empty OR query is answered from the cache, as in `findAll`.
                callBack(getCollection(name).values.toMutableList())
                return
            }
            val (orClause, params) = SchemaGenerator.buildOrWhere(orQuery, schema)
            val json = "${schema.selectJsonSql} WHERE $orClause"
            val results = sqlite.queryColumn(json, params)
            callBack(mergeListsForResults(schema, results))
        }
    }

    /**
     * Find all documents matching both AND and OR queries.
     */
    fun <T> findAll(
        name: String,
        serializer: KSerializer<T>,
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        callBack: (List<String>) -> Unit,
    ) {
        synchronized(lock) {
            ensureTable(name, serializer)
            val schema = schemas[name] ?: run { callBack(mutableListOf()); return }
            val (andClause, andParams) = SchemaGenerator.buildAndWhere(andQuery, schema)
            val (orClause, orParams) = SchemaGenerator.buildOrWhere(orQuery, schema)
            val json = "${schema.selectJsonSql} WHERE ($andClause) AND ($orClause)"
            val results = sqlite.queryColumn(json, andParams + orParams)
            callBack(mergeListsForResults(schema, results))
        }
    }

    /**
     * Delete all documents in a collection.
     */
    fun <T> deleteAll(name: String, serializer: KSerializer<T>) {
        synchronized(lock) {
            ensureTable(name, serializer)
            getCollection(name).clear()
            val schema = schemas[name]
            if (schema != null) {
                // Remove `@list` child rows for this collection so nested array rows are not orphaned
                for (list in schema.lists) {
                    // Child tables are cleared wholesale, since every parent row is removed too.
                    sqlite.execute("DELETE FROM \"${list.childTableName}\"")
                }
                sqlite.execute("DELETE FROM \"$name\"")
            }
        }
    }

    /**
     * Post-process query results: merge `@list` items back into each document.
     * Caller MUST already hold `synchronized(lock)`.
     */
    private fun mergeListsForResults(schema: SchemaGenerator.TableSchema, results: List<String>): List<String> {
        // Without `@list` fields the input list is returned unchanged.
        if (schema.lists.isEmpty()) return results
        return results.map { resultJson ->
            var docId: String? = null
            try {
                val decoder = json
                val obj = decoder.parseToJsonElement(resultJson) as? JsonObject
                docId = (obj?.get("id") as? JsonPrimitive)?.content
            } catch (_: Exception) {}
            if (docId != null) {
                loadAndMergeLists(schema, docId, resultJson)
            } else {
                resultJson
            }
        }.toMutableList()
    }
}
