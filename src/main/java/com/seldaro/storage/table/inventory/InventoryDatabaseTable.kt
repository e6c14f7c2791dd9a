/*
 * Reads and writes Inventory records through DatabaseCollection, passing Inventory.serializer() on
 * every call so the collection can encode and decode them. Most operations come in two forms: one
 * hands its result to a callback, and a suspend form returns it. Paired forms build the same
 * field-to-value map. Lookups narrow by product id from NavArgs, plus colour, size or unit ids,
 * while search adds a text filter in memory after the fetch. Each method creates its own
 * DatabaseCollection and no state is kept between calls, so calls need no particular order.
 */
package com.seldaro.storage.table.inventory

import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.navigation.NavArgs
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class InventoryDatabaseTable : DatabaseTable(){

    fun insert(item: Inventory?){
        // A null item is dropped here, with no write and no error.
        item?.let { DatabaseCollection().insert(it, serializer = Inventory.serializer()) }
    }

    fun insert(items: List<Inventory>?, callback: () -> Unit){
        items?.let { DatabaseCollection().insertAll(it, serializer = Inventory.serializer()) }
        // The callback runs after insertAll returns, and also when items is null and nothing was
        // written.
        callback()
    }

    suspend fun insertSuspend(item: Inventory?): String {
        // Unlike insert, a null item is not filtered here but passed on to insertSuspend, whose
        // String result is returned as is.
        return DatabaseCollection().insertSuspend(data = item, serializer = Inventory.serializer())
    }

    suspend fun insertAllSuspend(items: List<Inventory>?) {
        // A null list is likewise forwarded to insertAllSuspend unchanged.
        DatabaseCollection().insertAllSuspend(list = items, serializer = Inventory.serializer())
    }

    fun update(item: Inventory?, callback: () -> Unit){
        // This uses the same insert call as insert(item), so it differs only in running the
        // callback afterwards. A null item skips the write, but the callback still fires.
        item?.let { DatabaseCollection().insert(it, Inventory.serializer()) }
        callback()
    }

    fun retrieve(id: String, callback: (list: List<Inventory>) -> Unit) {
        // The lookup is by business id through findAllByBusinessId, and the list reaches the
        // caller unchanged.
        DatabaseCollection().findAllByBusinessId(id, Inventory.serializer()) {
            callback(it)
        }
    }

    suspend fun retrieveSuspend(id: String): List<Inventory> {
        return DatabaseCollection().findAllByBusinessIdSuspend(id = id, serializer = Inventory.serializer())
    }

    fun retrieveAll(id: String, callback: (list: List<Inventory>) -> Unit) {
        // Here id is matched against productId, whereas retrieve treats its id as a business id.
        val queries = mapOf(
            "productId" to id
        )
        DatabaseCollection().findAll(andQuery = queries, serializer = Inventory.serializer()) { inventory ->
            callback(inventory)
        }
    }

    suspend fun retrieveAllSuspend(id: String): List<Inventory> {
        val queries = mapOf(
            "productId" to id
        )
        return DatabaseCollection().findAllSuspend(andQuery = queries, serializer = Inventory.serializer())
    }

    fun search(query: String, param: NavArgs?, callback: (list: List<Inventory>) -> Unit) {
        // A null param puts empty strings under both keys instead of leaving them out, so the map
        // always holds exactly businessId and productId.
        val queries = mapOf(
            "businessId" to (param?.businessId ?: ""),
            "productId" to (param?.productId ?: ""),
        )
        // The store query narrows only by business and product. The text query is applied
        // afterwards to the fetched list.
        DatabaseCollection().findAll(andQuery = queries, serializer = Inventory.serializer()) { inventory ->
            if (query.isBlank()) {
                // A blank query, meaning empty or only whitespace as isBlank judges it, returns
                // the whole fetched list.
                callback(inventory)
            } else {
                // Case-insensitive match on name, description, bar code, model or short code
                val filtered = inventory.filter {
                    // An item is kept if any one of the five fields contains the query. For
                    // example, the query "ABC" becomes "abc" and keeps an item whose barCode is
                    // "X-abc-1" even when its name lacks it.
                    it.name.lowercase().contains(query.lowercase()) ||
                    it.description.lowercase().contains(query.lowercase()) ||
                    it.barCode.lowercase().contains(query.lowercase()) ||
                    it.model.lowercase().contains(query.lowercase()) ||
                    it.shortCode.lowercase().contains(query.lowercase())
                }
                // The callback receives only matching items, which may be an empty list.
                callback(filtered)
            }
        }
    }

    suspend fun searchSuspend(query: String, param: NavArgs?): List<Inventory> {
        val queries = mapOf(
            "businessId" to (param?.businessId ?: ""),
            "productId" to (param?.productId ?: ""),
        )
        val list = DatabaseCollection().findAllSuspend(andQuery = queries, serializer = Inventory.serializer())
        // This applies the same blank check and five-field filter as search, but the result is
        // returned instead of passed to a callback.
        return if (query.isBlank()) list else list.filter {
            it.name.lowercase().contains(query.lowercase()) ||
            it.description.lowercase().contains(query.lowercase()) ||
            it.barCode.lowercase().contains(query.lowercase()) ||
            it.model.lowercase().contains(query.lowercase()) ||
            it.shortCode.lowercase().contains(query.lowercase())
        }
    }

    fun findByColorId(colorId: String, param: NavArgs?, callback: (list: List<Inventory>) -> Unit){
        // For example, findByColorId("c7", param with productId "p1") builds {productId=p1,
        // colorId=c7}. A null param gives productId "".
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "colorId" to colorId
        )
        // The fetched list is passed through without further filtering.
        DatabaseCollection().findAll(andQuery = queries, serializer = Inventory.serializer()) { inventory ->
            callback(inventory)
        }
    }

    suspend fun findByColorIdSuspend(colorId: String, param: NavArgs?): List<Inventory> {
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "colorId" to colorId
        )
        // This builds the same map as findByColorId and returns the fetched list directly.
        return DatabaseCollection().findAllSuspend(andQuery = queries, serializer = Inventory.serializer())
    }

    fun findBySizeId(sizeId: String, param: NavArgs?, callback: (list: List<Inventory>) -> Unit){
        // This follows the same pattern as findByColorId, with sizeId in place of colorId.
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "sizeId" to sizeId
        )
        DatabaseCollection().findAll(andQuery = queries, serializer = Inventory.serializer()) { inventory ->
            callback(inventory)
        }
    }

    /**
     * This is the suspend twin of findBySizeId and uses an identical map.
     */
    suspend fun findBySizeIdSuspend(sizeId: String, param: NavArgs?): List<Inventory> {
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "sizeId" to sizeId
        )
        return DatabaseCollection().findAllSuspend(andQuery = queries, serializer = Inventory.serializer())
    }

    fun findByUOMId(uomId: String, param: NavArgs?, callback: (list: List<Inventory>) -> Unit){
        // This follows the same pattern, keyed on uomId alongside productId.
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "uomId" to uomId
        )
        DatabaseCollection().findAll(andQuery = queries, serializer = Inventory.serializer()) { inventory ->
            callback(inventory)
        }
    }

    /**
     * This is the suspend twin of findByUOMId and returns the list directly.
     */
    suspend fun findByUOMIdSuspend(uomId: String, param: NavArgs?): List<Inventory> {
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "uomId" to uomId
        )
        return DatabaseCollection().findAllSuspend(andQuery = queries, serializer = Inventory.serializer())
    }

    fun findByColorIdAndSizeId(colorId: String, sizeId: String, param: NavArgs?, callback: (list: List<Inventory>) -> Unit){
        // Three keys are combined. For example, colour "c1", size "s2" and productId "p1" give
        // {productId=p1, sizeId=s2, colorId=c1}.
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "sizeId" to sizeId,
            "colorId" to colorId
        )
        DatabaseCollection().findAll(andQuery = queries, serializer = Inventory.serializer()) { inventory ->
            callback(inventory)
        }
    }

    /**
     * This builds the same three-key map as findByColorIdAndSizeId, so the two forms query
     * identically.
     */
    suspend fun findByColorIdAndSizeIdSuspend(colorId: String, sizeId: String, param: NavArgs?): List<Inventory> {
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "sizeId" to sizeId,
            "colorId" to colorId
        )
        return DatabaseCollection().findAllSuspend(andQuery = queries, serializer = Inventory.serializer())
    }

    fun findByColorIdAndUOMId(colorId: String, uomId: String, param: NavArgs?, callback: (list: List<Inventory>) -> Unit){
        // This combines productId, uomId and colorId in one map.
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "uomId" to uomId,
            "colorId" to colorId
        )
        DatabaseCollection().findAll(andQuery = queries, serializer = Inventory.serializer()) { inventory ->
            callback(inventory)
        }
    }

    /**
     * This uses the same map as findByColorIdAndUOMId.
     */
    suspend fun findByColorIdAndUOMIdSuspend(colorId: String, uomId: String, param: NavArgs?): List<Inventory> {
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "uomId" to uomId,
            "colorId" to colorId
        )
        return DatabaseCollection().findAllSuspend(andQuery = queries, serializer = Inventory.serializer())
    }

    fun findBySizeIdAndUOMId(sizeId: String, uomId: String, param: NavArgs?, callback: (list: List<Inventory>) -> Unit){
        // This combines productId, uomId and sizeId.
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "uomId" to uomId,
            "sizeId" to sizeId
        )
        DatabaseCollection().findAll(andQuery = queries, serializer = Inventory.serializer()) { inventory ->
            callback(inventory)
        }
    }

    /**
     * This uses the same map as findBySizeIdAndUOMId.
     */
    suspend fun findBySizeIdAndUOMIdSuspend(sizeId: String, uomId: String, param: NavArgs?): List<Inventory> {
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "uomId" to uomId,
            "sizeId" to sizeId
        )
        return DatabaseCollection().findAllSuspend(andQuery = queries, serializer = Inventory.serializer())
    }

    fun findByColorIdAndSizeIdAndUOMId(colorId: String, sizeId: String, uomId: String, param: NavArgs?, callback: (list: List<Inventory>) -> Unit){
        // This is the narrowest lookup, with four keys. For example, colour "c1", size "s2", unit
        // "u3" and productId "p1" give {productId=p1, colorId=c1, sizeId=s2, uomId=u3}.
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "colorId" to colorId,
            "sizeId" to sizeId,
            "uomId" to uomId
        )
        DatabaseCollection().findAll(andQuery = queries, serializer = Inventory.serializer()) { inventory ->
            callback(inventory)
        }
    }

    suspend fun findByColorIdAndSizeIdAndUOMIdSuspend(colorId: String, sizeId: String, uomId: String, param: NavArgs?): List<Inventory> {
        val queries = mapOf(
            "productId" to (param?.productId ?: ""),
            "colorId" to colorId,
            "sizeId" to sizeId,
            "uomId" to uomId
        )
        // This returns the result of the same four-key query that findByColorIdAndSizeIdAndUOMId
        // passes to its callback.
        return DatabaseCollection().findAllSuspend(andQuery = queries, serializer = Inventory.serializer())
    }
}
