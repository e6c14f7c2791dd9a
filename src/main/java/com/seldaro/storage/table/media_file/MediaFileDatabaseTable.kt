/*
 * Stores and loads MediaFile records, creating a new DatabaseCollection per call with
 * MediaFile.serializer(). Lists are read by business id, while single lookups match the
 * feature_object_id field rather than the record's own id. The callback lookups go through
 * findOne, and the suspend ones take the first result of findAllSuspend.
 */
package com.seldaro.storage.table.media_file

import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class MediaFileDatabaseTable : DatabaseTable() {

    /**
     * The callback runs even when item is null and nothing is inserted.
     */
    fun insert(item: MediaFile?, callback: () -> Unit) {
        item?.let {
            DatabaseCollection().insert(
                it,
                MediaFile.serializer()
            )
        }
        callback()
    }

    fun insert(item: MediaFile?) {
        item?.let {
            DatabaseCollection().insert(
                it,
                MediaFile.serializer()
            )
        }
    }

    /**
     * As with the single-item form, callback runs whether or not items is null.
     */
    fun insert(items: List<MediaFile>?, callback: () -> Unit) {
        items?.let {
            DatabaseCollection().insertAll(
                it,
                MediaFile.serializer()
            )
        }
        callback()
    }

    suspend fun insertSuspend(item: MediaFile) = DatabaseCollection().insertSuspend(
        item,
        MediaFile.serializer()
    )
    suspend fun insertAllSuspend(items: List<MediaFile>) =
        DatabaseCollection().insertAllSuspend(
            items,
            MediaFile.serializer()
        )

    fun retrieve(id: String, callback: (List<MediaFile>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(id, MediaFile.serializer()) {
            callback(it)
        }
    }

    suspend fun retrieveSuspend(id: String) =
        DatabaseCollection().findAllByBusinessIdSuspend(
            id,
            MediaFile.serializer()
        )

    fun find(id: String, callback: (MediaFile?) -> Unit) {
        // The id given here is matched against feature_object_id, the same field findBy uses. The
        // map's value type is inferred as String.
        val filters = mapOf(
            "feature_object_id" to id
        )
        DatabaseCollection().findOne(filters, MediaFile.serializer()) {
            callback(it)
        }
    }

    suspend fun findSuspend(id: String): MediaFile? {
        val filters = mapOf(
            "feature_object_id" to id
        )
        // Gives null when no record matches, and the first returned record when several do. Which
        // one comes first depends on the order findAllSuspend returns.
        return DatabaseCollection()
            .findAllSuspend(filters, MediaFile.serializer())
            .firstOrNull()
    }

    fun findBy(featureId: String, callback: (MediaFile?) -> Unit) {
        val filters = mapOf<String, Any>(
            "feature_object_id" to featureId
        )
        DatabaseCollection().findOne(filters, MediaFile.serializer()) {
            callback(it)
        }
    }

    suspend fun findBySuspend(featureId: String): MediaFile? {
        val filters = mapOf<String, Any>(
            "feature_object_id" to featureId
        )

        return DatabaseCollection()
            .findAllSuspend(filters, MediaFile.serializer())
            .firstOrNull()
    }


}
