/*
 * Stores and reads Offer records through DatabaseCollection and supplies Offer.serializer() to
 * each call so the collection can encode and decode them. Each operation has a callback form and a
 * suspend form with the same arguments. Every method creates its own DatabaseCollection, so no
 * state is shared between calls.
 */
package com.seldaro.storage.table.inventory.offer

import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class OfferDatabaseTable : DatabaseTable() {
	fun insert(item: Offer?) {
		if (item != null) {
			DatabaseCollection().insert(item, Offer.serializer())
		}
	}

	/**
	 * A null list is ignored and nothing is written; a non-null list goes to insertAll in a single
	 * call.
	 */
	fun insert(items: List<Offer>?) {
		if (items != null) {
			DatabaseCollection().insertAll(items, Offer.serializer())
		}
	}

	/**
	 * Returns the String that the collection's insertSuspend gives back for the written offer.
	 */
	suspend fun insertSuspend(item: Offer): String = DatabaseCollection().insertSuspend(item, Offer.serializer())

	suspend fun insertAllSuspend(items: List<Offer>): Unit = DatabaseCollection().insertAllSuspend(items, Offer.serializer())

	fun retrieve(id: String, callback: (List<Offer>) -> Unit) {
		DatabaseCollection().findAllByBusinessId(id,
		                                         Offer.serializer()) { offers: List<Offer> ->
			callback(offers)
		}
	}

	suspend fun retrieveSuspend(id: String): List<Offer> = DatabaseCollection().findAllByBusinessIdSuspend(id,
	                                                                                                        Offer.serializer())

	/**
	 * The empty map passed as andQuery adds no field filters to the lookup.
	 */
	fun retrieveAll(callback: (List<Offer>) -> Unit) {
		DatabaseCollection().findAll(andQuery = mapOf<String, Any>(),
		                             serializer = Offer.serializer()) { retrievedInventories: List<Offer> ->
			callback(retrievedInventories)
		}
	}

	suspend fun retrieveAllSuspend(): List<Offer> = DatabaseCollection().findAllSuspend(andQuery = mapOf<String, Any>(),
	                                                                                     serializer = Offer.serializer())

	fun find(id: String, callback: (Offer?) -> Unit) {
		DatabaseCollection().findOne(id, Offer.serializer()) { offer: Offer? ->
			callback(offer)
		}
	}

	suspend fun findSuspend(id: String): Offer? = DatabaseCollection().findOneSuspend(id, Offer.serializer())
}
