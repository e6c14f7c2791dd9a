package com.seldaro.storage.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.seldaro.core.location.LocationManager
import com.seldaro.core.log.SeldaroLogger

/**
 * The platform-provided DB capability on Android: open/close a file and run **raw SQL**, backed
 * by the platform's SQLite with WAL enabled. Documents live in a single `documents` table keyed
 * by collection and document id.
 */
internal class PlatformSqlite {
    private var db: SQLiteDatabase? = null
    /**
     * The last name we were told to open. Lets the database recover on its own if the very first
     * open found no Application [Context] yet: rather than disabling persistence for the whole
     * session, [reopenIfNeeded] retries once a Context becomes available.
     */
    private var pendingName: String? = null
    /**
     * Reading this is not passive: with a pending name it may open the database as a side effect.
     */
    internal val isOpen: Boolean get() = reopenIfNeeded() != null
    /**
     * Writes throw instead of returning quietly, so a write made while nothing is open always
     * surfaces.
     */
    private fun writable(operation: String): SQLiteDatabase =
        reopenIfNeeded() ?: throw databaseNotOpen(operation)

    /**
     * Resolves an Android application [Context] from two independent sources:
     *  1. [LocationManager.getContext] — captured by `SeldaroInitProvider`.
     *  2. `ActivityThread.currentApplication()` via reflection.
     */
    private fun resolveContext(): Context? {
        LocationManager.getContext()?.let { return it }
        // Any reflection failure is treated as "no Context" rather than propagated.
        return try {
            Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as? Context
        } catch (e: Exception) { null }
    }

    /**
     * Opens (creating if needed) the database [name]. Idempotent: if no Context is available yet,
     * the name is remembered and a later call (or the lazy retry inside [reopenIfNeeded]) opens it.
     */
    internal fun open(name: String) {
        // Once open, a call with a different name is ignored; the first file stays in use.
        if (db != null) return
        // The name is recorded before the Context check so reopenIfNeeded can retry the open
        // later.
        pendingName = name
        val ctx = resolveContext()
        if (ctx == null) {
            SeldaroLogger.e("PlatformSqlite", "open('$name'): no Android Context available " +
                "(SeldaroInitProvider not run, reflection failed) — persistence DISABLED until a " +
                "context appears; will retry")
            return
        }
        val file = ctx.getDatabasePath(name)
        file.parentFile?.mkdirs()
        db = SQLiteDatabase.openOrCreateDatabase(file, null)
        // WAL for concurrency between this writer and reader cursors.
        db?.enableWriteAheadLogging()
        // The composite key makes doc ids unique only within a collection.
        db?.execSQL("CREATE TABLE IF NOT EXISTS documents (collection TEXT NOT NULL, " +
            "doc_id TEXT NOT NULL, doc_json TEXT NOT NULL, " +
            "PRIMARY KEY (collection, doc_id))")
    }

    /** Returns the open database, lazily (re)opening on the last known name if a prior open deferred
     *  for want of a Context. Cheap once open. */
    private fun reopenIfNeeded(): SQLiteDatabase? {
        db?.let { return it }
        val name = pendingName ?: return null
        open(name)
        return db
    }

    /**
     * Clearing pendingName stops any later access from silently reopening the closed file.
     */
    internal fun close() { db?.close(); db = null; pendingName = null }

    internal fun put(collection: String, docId: String, docJson: String) {
        // CONFLICT_REPLACE makes this an upsert: an existing (collection, doc_id) row is replaced
        // whole.
        writable("put").insertWithOnConflict(
            "documents", null,
            ContentValues().apply {
                put("collection", collection); put("doc_id", docId); put("doc_json", docJson)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    internal fun get(collection: String, docId: String): String? {
        // Reads never throw when nothing is open; they return null, or an empty map or list.
        val d = reopenIfNeeded() ?: return null
        d.rawQuery("SELECT doc_json FROM documents WHERE collection = ? AND doc_id = ?",
            arrayOf(collection, docId)).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    internal fun getAll(collection: String): Map<String, String> {
        val d = reopenIfNeeded() ?: return LinkedHashMap()
        val out = LinkedHashMap<String, String>()
        d.rawQuery("SELECT doc_id, doc_json FROM documents WHERE collection = ?",
            arrayOf(collection)).use { c ->
            while (c.moveToNext()) out[c.getString(0)] = c.getString(1)
        }
        return out
    }

    internal fun remove(collection: String, docId: String) {
        writable("remove").delete("documents", "collection = ? AND doc_id = ?",
            arrayOf(collection, docId))
    }

    internal fun removeAll(collection: String) {
        writable("removeAll").delete("documents", "collection = ?", arrayOf(collection))
    }

    internal fun execute(sql: String) { writable("execute").execSQL(sql) }

    internal fun executeParams(sql: String, params: List<String>) {
        writable("executeParams").execSQL(sql, params.toTypedArray())
    }

    internal fun queryColumn(sql: String, params: List<String>): List<String> {
        val d = reopenIfNeeded() ?: return mutableListOf()
        val out = mutableListOf<String>()
        d.rawQuery(sql, params.toTypedArray()).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { out.add(it) }
        }
        return out
    }
}
