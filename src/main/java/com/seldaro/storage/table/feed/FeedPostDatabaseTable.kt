/*
 * Persists and reads FeedPost records, creating a new DatabaseCollection per call with
 * FeedPost.serializer(); reads are keyed by user id.
 */
package com.seldaro.storage.table.feed

import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlinx.coroutines.launch

class FeedPostDatabaseTable : DatabaseTable() {

    fun insert(item: FeedPost) {
        DatabaseCollection().insert(item, FeedPost.serializer())
    }

    fun insert(items: List<FeedPost>?) {
        // Returns at once while the items are inserted one by one inside scope from DatabaseTable,
        // so callers cannot await completion and a null list inserts nothing.
        scope.launch {
            items?.forEach { insert(it) }
        }
    }

    suspend fun insertSuspend(item: FeedPost): String {
        return DatabaseCollection().insertSuspend(item, FeedPost.serializer())
    }

    suspend fun insertAllSuspend(items: List<FeedPost>) {
        return DatabaseCollection().insertAllSuspend(items, FeedPost.serializer())
    }

    fun retrieve(userId: String, callback: (List<FeedPost>) -> Unit) {
        DatabaseCollection().findAllByUserId(userId, FeedPost.serializer(), callback)
    }

    suspend fun retrieveSuspend(userId: String): List<FeedPost> {
        // Calls the collection's suspend query directly instead of adapting retrieve's callback.
        return DatabaseCollection().findAllByUserIdSuspend(userId, FeedPost.serializer())
    }
}
