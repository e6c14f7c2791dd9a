/*
 * Maps typed document calls onto AppDatabase.shared(). The serializer picks the collection name,
 * and each row the database returns is a JSON string that is parsed, has its id put back by the
 * helper and is decoded with that same serializer. The businessId and userId helpers build a
 * one-entry query map and reuse the general findOne and findAll. The suspend finds run a callback
 * query inside withContext(storageDispatcher) and return the value its callback stored. Writes
 * with no result go through unreported, while the suspend writes let a closed-database exception
 * reach the caller.
 */
package com.seldaro.storage.collection

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.database.AppDatabase
import com.seldaro.storage.database.DatabaseNotOpenException
import com.seldaro.storage.database.storageDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * Document access to the local [AppDatabase]: each `@Serializable` class is a collection named by
 * its class name, documents are keyed by their id. Callback forms deliver on the calling thread
 * before they return; suspend forms run on the storage lane.
 */
class DatabaseCollection : DatabaseCollectionInterface {

    private val helper = DatabaseCollectionHelper()
    /**
     * The database is looked up on every access, so each call uses whichever database is shared at
     * that moment.
     */
    private val database get() = AppDatabase.shared()

    /**
     * Dropping a trailing "?" makes a name ending in "?", as a nullable serializer's may, map to
     * the same collection as the non-null form.
     */
    private fun <T> nameOf(serializer: KSerializer<T>): String =
        helper.getCollectionName(serializer).removeSuffix("?")

    /**
     * Each row is parsed, given its id back by addBackTheId, and then decoded. A malformed row
     * throws here and fails the whole call.
     */
    private fun <T> decode(rows: List<String>, serializer: KSerializer<T>): List<T> =
        rows.map { helper.json.decodeFromJsonElement(serializer, helper.addBackTheId(helper.json.parseToJsonElement(it))) }

    /** Writes that have no caller to report to log a closed database once instead of throwing. */
    private fun unreported(operation: String, block: () -> Unit) {
        try {
            block()
        } catch (e: DatabaseNotOpenException) {
            // Only DatabaseNotOpenException is caught; any other exception still propagates to the
            // caller.
            if (NotOpenReport.firstTime()) SeldaroLogger.e("DatabaseCollection", "$operation: ${e.message}", e)
        }
    }

    override fun <T> findAllByBusinessId(id: String, serializer: KSerializer<T>, callBack: (List<T>) -> Unit) =
        findAll(mapOf("businessId" to id), serializer, callBack)

    /**
     * A null id is passed on inside the query map rather than rejected here.
     */
    override suspend fun <T> findAllByBusinessIdSuspend(id: String?, serializer: KSerializer<T>): List<T> =
        findAllSuspend(mapOf("businessId" to id), serializer)

    override fun <T> findOneByBusinessId(id: String, serializer: KSerializer<T>, callBack: (T?) -> Unit) =
        findOne(mapOf("businessId" to id), serializer, callBack)

    override suspend fun <T> findOneByBusinessIdSuspend(id: String, serializer: KSerializer<T>): T? =
        findOneSuspend(mapOf("businessId" to id), serializer)

    override fun <T> findAllByUserId(id: String, serializer: KSerializer<T>, callBack: (List<T>) -> Unit) =
        findAll(mapOf("userId" to id), serializer, callBack)

    override suspend fun <T> findAllByUserIdSuspend(id: String?, serializer: KSerializer<T>): List<T> =
        findAllSuspend(mapOf("userId" to id), serializer)

    override fun <T> findOneByUserId(id: String, serializer: KSerializer<T>, callBack: (T?) -> Unit) =
        findOne(mapOf("userId" to id), serializer, callBack)

    override suspend fun <T> findOneByUserIdSuspend(id: String, serializer: KSerializer<T>): T? =
        findOneSuspend(mapOf("userId" to id), serializer)

    override fun <T> insert(data: T, serializer: KSerializer<T>) =
        unreported("insert(${nameOf(serializer)})") { database.createDoc(data, serializer) }

    override suspend fun <T> insertSuspend(data: T?, serializer: KSerializer<T>): String {
        // A null document writes nothing and returns an empty string instead of an id.
        if (data == null) return ""
        return withContext(storageDispatcher) { database.createDoc(data, serializer) }
    }

    /**
     * Updating makes the same call as inserting; no existing row is looked up first.
     */
    override fun <T> updateOne(data: T, serializer: KSerializer<T>) = insert(data, serializer)

    override suspend fun <T> updateOneSuspend(data: T, serializer: KSerializer<T>): String =
        insertSuspend(data, serializer)

    /** Replaces the documents matching [query] with [data]. */
    override fun <T> updateOne(data: T, query: Map<String, Any>, serializer: KSerializer<T>) {
        // The delete must run first, or the new document could itself match the query and be
        // removed.
        delete(query, serializer)
        insert(data, serializer)
    }

    override fun <T> insertAll(list: List<T>, serializer: KSerializer<T>) =
        unreported("insertAll(${nameOf(serializer)})") { list.forEach { database.createDoc(it, serializer) } }

    override suspend fun <T> insertAllSuspend(list: List<T>?, serializer: KSerializer<T>) {
        // A null list writes nothing. Each document is written on its own, so a failure partway
        // leaves the earlier ones written.
        if (list == null) return
        withContext(storageDispatcher) { list.forEach { database.createDoc(it, serializer) } }
    }

    override fun <T> update(data: List<T>, serializer: KSerializer<T>) = insertAll(data, serializer)

    override fun <T> findOne(id: String, serializer: KSerializer<T>, callBack: (T?) -> Unit) =
        database.findOne(nameOf(serializer), serializer, id) { callBack(decode(it, serializer).firstOrNull()) }

    override suspend fun <T> findOneSuspend(id: String?, serializer: KSerializer<T>): T? {
        // A null id returns null without touching the database.
        if (id == null) return null
        return withContext(storageDispatcher) {
            var result: T? = null
            // result is read right after findOne returns, so this relies on the callback having
            // already run; a deferred callback would make this return null.
            findOne(id, serializer) { result = it }
            result
        }
    }

    override fun <T> findOne(andQuery: Map<String, Any?>, serializer: KSerializer<T>, callBack: (T?) -> Unit) =
        database.findOne(nameOf(serializer), serializer, andQuery) { callBack(decode(it, serializer).firstOrNull()) }

    override suspend fun <T> findOneSuspend(andQuery: Map<String, Any?>, serializer: KSerializer<T>): T? =
        withContext(storageDispatcher) {
            var result: T? = null
            findOne(andQuery, serializer) { result = it }
            result
        }

    override fun <T> findOne(
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        serializer: KSerializer<T?>,
        callBack: (T?) -> Unit
    ) = database.findOne(nameOf(serializer), serializer, andQuery, orQuery) {
        // firstOrNull gives null both when nothing matches and when the first row decodes to null.
        callBack(decode(it, serializer).firstOrNull())
    }

    override suspend fun <T> findOneSuspend(
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        serializer: KSerializer<T?>
    ): T? = withContext(storageDispatcher) {
        var result: T? = null
        findOne(andQuery, orQuery, serializer) { result = it }
        result
    }

    override fun <T> findAll(andQuery: Map<String, Any?>, serializer: KSerializer<T>, callBack: (List<T>) -> Unit) =
        database.findAll(nameOf(serializer), serializer, andQuery) { callBack(decode(it, serializer)) }

    override suspend fun <T> findAllSuspend(andQuery: Map<String, Any?>, serializer: KSerializer<T>): List<T> =
        withContext(storageDispatcher) {
            var result: List<T> = emptyList()
            findAll(andQuery, serializer) { result = it }
            result
        }

    override fun <T> findAllOr(orQuery: Map<String, Any?>, serializer: KSerializer<T>, callBack: (List<T>) -> Unit) =
        database.findAllOr(nameOf(serializer), serializer, orQuery) { callBack(decode(it, serializer)) }

    override suspend fun <T> findAllOrSuspend(orQuery: Map<String, Any?>, serializer: KSerializer<T>): List<T> =
        withContext(storageDispatcher) {
            var result: List<T> = emptyList()
            findAllOr(orQuery, serializer) { result = it }
            result
        }

    override fun <T> findAll(
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        serializer: KSerializer<T?>,
        callBack: (List<T>) -> Unit
    ) = database.findAll(nameOf(serializer), serializer, andQuery, orQuery) {
        // filterNotNull drops rows that the nullable serializer decodes to null, so the callback
        // receives a List<T>.
        callBack(decode(it, serializer).filterNotNull())
    }

    override suspend fun <T> findAllSuspend(
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        serializer: KSerializer<T>
    ): List<T> = withContext(storageDispatcher) {
        var result: List<T> = emptyList()
        // This calls the database directly with a non-null serializer, so unlike the nullable
        // callback form it needs no filtering.
        database.findAll(nameOf(serializer), serializer, andQuery, orQuery) { result = decode(it, serializer) }
        result
    }

    override fun <T> deleteAll(serializer: KSerializer<T>) =
        unreported("deleteAll(${nameOf(serializer)})") { database.deleteAll(nameOf(serializer), serializer) }

    /**
     * Deletes by doc id; a closed database is logged rather than thrown, unlike deleteSuspend.
     */
    override fun <T> delete(id: String, serializer: KSerializer<T>) =
        unreported("delete(${nameOf(serializer)})") { database.delete(nameOf(serializer), serializer, id) }

    /**
     * Not wrapped in unreported, so a DatabaseNotOpenException reaches the caller.
     */
    override suspend fun <T> deleteSuspend(id: String, serializer: KSerializer<T>) =
        withContext(storageDispatcher) { database.delete(nameOf(serializer), serializer, id) }

    /**
     * The query form of delete, which updateOne also uses to clear the matching documents before
     * its insert.
     */
    override fun <T> delete(query: Map<String, Any?>, serializer: KSerializer<T>) =
        unreported("delete(${nameOf(serializer)})") { database.delete(nameOf(serializer), serializer, query) }
}
