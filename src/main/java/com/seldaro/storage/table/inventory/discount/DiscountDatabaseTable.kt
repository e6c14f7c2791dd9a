/*
 * Maps Discount records onto DatabaseCollection and passes Discount.serializer() to every read and
 * write. Each operation comes as a callback method and a suspend method that call the matching
 * collection method with the same arguments. No state is kept: each method builds a new
 * DatabaseCollection, so calls need no order.
 */
package com.seldaro.storage.table.inventory.discount

import com.seldaro.core.feature.inventory.discount.model.Discount
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class DiscountDatabaseTable : DatabaseTable() {
	/**
	 * A null item is skipped with no write and no error, so callers may pass an unchecked value.
	 */
	fun insert(item: Discount?) {
		if (item != null) {
			DatabaseCollection().insert(item, Discount.serializer())
		}
	}

	fun insert(items: List<Discount>?) {
		if (items != null) {
			DatabaseCollection().insertAll(items, Discount.serializer())
		}
	}

	suspend fun insertSuspend(item: Discount): String = DatabaseCollection().insertSuspend(item, Discount.serializer())

	suspend fun insertAllSuspend(items: List<Discount>): Unit = DatabaseCollection().insertAllSuspend(items, Discount.serializer())

	/**
	 * Lists the discounts for one business id through the collection's business-id lookup, and
	 * hands that list to the callback unchanged.
	 */
	fun retrieve(id: String, callback: (List<Discount>) -> Unit) {
		DatabaseCollection().findAllByBusinessId(id,
		                                         Discount.serializer()) { discounts: List<Discount> ->
			callback(discounts)
		}
	}

	suspend fun retrieveSuspend(id: String): List<Discount> = DatabaseCollection().findAllByBusinessIdSuspend(id,
	                                                                                                          Discount.serializer())

	/**
	 * The empty andQuery map puts no field conditions on the search.
	 */
	fun retrieveAll(callback: (List<Discount>) -> Unit) {
		DatabaseCollection().findAll(andQuery = mapOf<String, Any>(),
		                             serializer = Discount.serializer()) { retrievedInventories: List<Discount> ->
			callback(retrievedInventories)
		}
	}

	suspend fun retrieveAllSuspend(): List<Discount> = DatabaseCollection().findAllSuspend(andQuery = mapOf<String, Any>(),
	                                                                                       serializer = Discount.serializer())

	fun find(id: String, callback: (Discount?) -> Unit) {
		DatabaseCollection().findOne(id, Discount.serializer()) { discount: Discount? ->
			callback(discount)
		}
	}

	suspend fun findSuspend(id: String): Discount? = DatabaseCollection().findOneSuspend(id, Discount.serializer())
}
