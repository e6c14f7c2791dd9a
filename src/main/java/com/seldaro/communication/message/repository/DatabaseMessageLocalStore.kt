/*
 * Stores messages through MessageDatabaseTable, creating a new table instance on each call. Every
 * database call runs inside guarded, so an exception becomes a logged warning plus a fallback
 * value instead of reaching the caller. A blank conversation id, an empty upsert list, or an id
 * collection that is empty after filtering returns before the database is touched.
 */
package com.seldaro.communication.message.repository

import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.chat.message.MessageDatabaseTable
import java.util.concurrent.CancellationException

class DatabaseMessageLocalStore: MessageLocalStore {
    override suspend fun load(conversationId: String): List<Message> {
        if (conversationId.isBlank()) return emptyList()
        return guarded("load", emptyList()) {
            MessageDatabaseTable().retrieveSuspend(conversationId)
        }
    }

    override suspend fun upsert(items: List<Message>) {
        if(items.isEmpty()) return
        guarded("upsert", Unit) {
            MessageDatabaseTable().insertAllSuspend(items)
        }
    }

    override suspend fun delete(ids: Collection<String>) {
        // Blank ids are dropped and duplicates removed, so ["a", "", "a"] deletes "a" once.
        val unique = ids.filter { it.isNotBlank() }.distinct()
        if (unique.isEmpty()) return
        guarded("delete", Unit) {
            val table = MessageDatabaseTable()
            // All deletes share one guarded block, so if one throws, the later ids are skipped and
            // the earlier deletions stay.
            unique.forEach { table.deleteSuspend(it) }
        }
    }

    // Runs [block]; on failure logs and returns [fallback], but lets cancellation propagate.
    private suspend fun <T> guarded(operation: String, fallback: T, block: suspend () -> T): T =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the exception class name is logged, not its message.
            SeldaroLogger.w("MessageLocalStore", "$operation failed, cache left as is: ${e::class.simpleName}")
            fallback
        }
}
