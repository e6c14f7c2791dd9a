/*
 * Stores and reads Conversation records through DatabaseCollection, creating a new collection for
 * each call and passing Conversation.serializer() so the collection can encode and decode them.
 * Callers choose between callback methods and suspend methods, and lookups go by user id, by
 * business id or by participant. The participant lookup fetches every record with an empty filter
 * map and then narrows the list in memory with includes.
 */
package com.seldaro.storage.table.chat.conversation

import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlinx.coroutines.launch

class ConversationDatabaseTable : DatabaseTable() {

    fun insert(item: Conversation) {
        val collection = DatabaseCollection()
        collection.insert(item, Conversation.serializer())
    }

    /**
     * A null list inserts nothing; otherwise each item goes through the single-item insert inside
     * a coroutine on the inherited scope, so this call returns before those inserts run.
     */
    fun insert(items: List<Conversation>?) {
        scope.launch {
            items?.forEach { insert(it) }
        }
    }

    suspend fun insertSuspend(item: Conversation): String? {
        val collection = DatabaseCollection()
        return collection.insertSuspend(item, Conversation.serializer())
    }

    suspend fun insertAllSuspend(items: List<Conversation>) {
        val collection = DatabaseCollection()
        collection.insertAllSuspend(items, Conversation.serializer())
    }

    fun retrieve(id: String, callback: (List<Conversation>) -> Unit) {
        val collection = DatabaseCollection()
        collection.findAllByUserId(id, Conversation.serializer()) {
            callback(it)
        }
    }

    fun retrieveForParticipant(id: String, callback: (List<Conversation>) -> Unit) {
        // A blank id answers with an empty list without querying the collection.
        if (id.isBlank()) {
            callback(emptyList())
            return
        }

        val collection = DatabaseCollection()
        collection.findAll(emptyMap(), Conversation.serializer()) { all ->
            callback(all.filter { it.includes(id) })
        }
    }

    suspend fun retrieveSuspend(id: String): List<Conversation> {
        val collection = DatabaseCollection()
        return collection.findAllByUserIdSuspend(id, Conversation.serializer())
    }

    fun retrieveForBusiness(id: String, callback: (List<Conversation>) -> Unit) {
        val collection = DatabaseCollection()
        collection.findAllByBusinessId(id, Conversation.serializer()) {
            callback(it)
        }
    }

    suspend fun retrieveForBusinessSuspend(id: String): List<Conversation> {
        val collection = DatabaseCollection()
        return collection.findAllByBusinessIdSuspend(id, Conversation.serializer())
    }
}
