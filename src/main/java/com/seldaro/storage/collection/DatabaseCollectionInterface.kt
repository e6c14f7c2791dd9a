/*
 * Declares the storage contract for serializable records, with lookups by business id, user id,
 * record id or field-value maps, plus insert, update and delete. Every lookup has both a form that
 * hands its result to callBack and a suspend form that returns it, while only some writes have a
 * suspend form. T is not reified, so the KSerializer argument is the only runtime description of
 * the record type that each method receives.
 */
package com.seldaro.storage.collection

import kotlinx.serialization.KSerializer

interface DatabaseCollectionInterface {
    fun <T> findAllByBusinessId(id: String, serializer: KSerializer<T>, callBack: (List<T>) -> Unit)
    /**
     * The suspend form accepts a null id, which the callback form does not.
     */
    suspend fun <T> findAllByBusinessIdSuspend(id: String?, serializer: KSerializer<T>): List<T>
    fun <T> findOneByBusinessId(id: String, serializer: KSerializer<T>, callBack: (T?) -> Unit)
    suspend fun <T> findOneByBusinessIdSuspend(id: String, serializer: KSerializer<T>): T?
    fun <T> findAllByUserId(id: String, serializer: KSerializer<T>, callBack: (List<T>) -> Unit)
    suspend fun <T> findAllByUserIdSuspend(id: String?, serializer: KSerializer<T>): List<T>
    fun <T> findOneByUserId(id: String, serializer: KSerializer<T>, callBack: (T?) -> Unit)
    suspend fun <T> findOneByUserIdSuspend(id: String, serializer: KSerializer<T>): T?
    fun <T> insert(data: T, serializer: KSerializer<T>)
    /**
     * Only the suspend insert and update forms return a String (the stored JSON, "" for a null
     * item); insert, insertAll and the plain updateOne forms return nothing.
     */
    suspend fun <T> insertSuspend(data: T?, serializer: KSerializer<T>): String
    fun <T> updateOne(data: T, serializer: KSerializer<T>)
    suspend fun <T> updateOneSuspend(data: T, serializer: KSerializer<T>): String
    fun <T> updateOne(data: T, query: Map<String, Any>, serializer: KSerializer<T>)
    fun <T> insertAll(list: List<T>, serializer: KSerializer<T>)
    /**
     * insertSuspend and insertAllSuspend also accept null input, which their plain forms do not.
     */
    suspend fun <T> insertAllSuspend(list: List<T>?, serializer: KSerializer<T>)
    fun <T> update(data: List<T>, serializer: KSerializer<T>)
    fun <T> findOne(id: String, serializer: KSerializer<T>, callBack: (T?) -> Unit)
    suspend fun <T> findOneSuspend(id: String?, serializer: KSerializer<T>): T?
    fun <T> findOne(
        andQuery: Map<String, Any?>,
        serializer: KSerializer<T>,
        callBack: (T?) -> Unit
    )
    /**
     * These overloads are told apart by their parameters: an id string, one andQuery map, or both
     * andQuery and orQuery.
     */
    suspend fun <T> findOneSuspend(
        andQuery: Map<String, Any?>,
        serializer: KSerializer<T>
    ): T?
    fun <T> findOne(
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        serializer: KSerializer<T?>,
        callBack: (T?) -> Unit
    )
    /**
     * A null query value matches a missing (NULL) field.
     */
    suspend fun <T> findOneSuspend(
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        serializer: KSerializer<T?>
    ): T?
    fun <T> findAll(andQuery: Map<String, Any?>, serializer: KSerializer<T>, callBack: (List<T>) -> Unit)
    suspend fun <T> findAllSuspend(andQuery: Map<String, Any?>, serializer: KSerializer<T>): List<T>
    /**
     * findAllOr takes only orQuery, while findAll takes andQuery alone or both maps.
     */
    fun <T> findAllOr(orQuery: Map<String, Any?>, serializer: KSerializer<T>, callBack: (List<T>) -> Unit)
    suspend fun <T> findAllOrSuspend(orQuery: Map<String, Any?>, serializer: KSerializer<T>): List<T>
    /**
     * The and-or forms of findOne and this callback findAll take a serializer of nullable T.
     */
    fun <T> findAll(
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        serializer: KSerializer<T?>,
        callBack: (List<T>) -> Unit
    )
    suspend fun <T> findAllSuspend(
        andQuery: Map<String, Any?>,
        orQuery: Map<String, Any?>,
        serializer: KSerializer<T>
    ): List<T>
    fun <T> deleteAll(serializer: KSerializer<T>)
    fun <T> delete(id: String, serializer: KSerializer<T>)
    suspend fun <T> deleteSuspend(id: String, serializer: KSerializer<T>)
    /**
     * The query form of delete has no suspend counterpart, since deleteSuspend takes only an id.
     */
    fun <T> delete(query: Map<String, Any?>, serializer: KSerializer<T>)
}
