/*
 * Stores Message records, reads them by conversation id and deletes them by id, using a new
 * DatabaseCollection per call with Message.serializer(). Both lookups pass the same id under the
 * keys conversationId and conversation_id to findAllOr and drop null entries from what comes back.
 */
package com.seldaro.storage.table.chat.message

import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlinx.coroutines.launch

class MessageDatabaseTable : DatabaseTable() {

    fun insert(item: Message, callback: () -> Unit) {
        val collection = DatabaseCollection()
        collection.insert(item, Message.serializer())
        callback()
    }

    fun insert(items: List<Message>?, callback: () -> Unit) {
        // A null or empty list calls back at once, because no insert would ever raise the count to
        // the total.
        if (items.isNullOrEmpty()) {
            callback()
            return
        }

        // Counts finished single inserts, and the callback fires when the count reaches the list
        // size, for example after the third of three messages.
        var uploadCount = 0
        val totalCount = items.size

        scope.launch {
            items.forEach { message ->
                insert(message) {
                    uploadCount++
                    if (uploadCount == totalCount) callback()
                }
            }
        }
    }

    suspend fun insertSuspend(item: Message): String? {
        val collection = DatabaseCollection()
        return collection.insertSuspend(item, Message.serializer())
    }

    suspend fun insertAllSuspend(items: List<Message>) {
        val collection = DatabaseCollection()
        collection.insertAllSuspend(items, Message.serializer())
    }

    fun retrieve(id: String, callback: (List<Message>) -> Unit) {
        val collection = DatabaseCollection()
        val filters = mapOf("conversationId" to id, "conversation_id" to id)
        collection.findAllOr(filters, Message.serializer()) {
            callback(it.filterNotNull())
        }
    }

    suspend fun retrieveSuspend(id: String): List<Message> {
        val collection = DatabaseCollection()
        val filters = mapOf("conversationId" to id, "conversation_id" to id)
        return collection.findAllOrSuspend(filters, Message.serializer()).filterNotNull()
    }

    suspend fun deleteSuspend(id: String) {
        // A blank id returns without deleting anything.
        if (id.isBlank()) return
        val collection = DatabaseCollection()
        collection.deleteSuspend(id, Message.serializer())
    }
}
