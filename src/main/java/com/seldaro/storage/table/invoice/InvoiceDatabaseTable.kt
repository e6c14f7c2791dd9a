/*
 * Stores and loads CustomerInvoice records through DatabaseCollection using
 * CustomerInvoice.serializer(). Inserts delegate straight to the collection. The suspend reads are
 * built on the callback methods retrieve and find, and suspend until that callback fires.
 */
package com.seldaro.storage.table.invoice

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class InvoiceDatabaseTable :  DatabaseTable(){
    fun insert(item: CustomerInvoice?) {
        item?.let { DatabaseCollection().insert(item, CustomerInvoice.serializer()) };

    }
    fun insert(items: List<CustomerInvoice>?, callback: () -> Unit){
        items?.let { DatabaseCollection().insertAll(items, CustomerInvoice.serializer()) }
        // Called even when items is null, once insertAll returns.
        callback()
    }
    suspend fun insertSuspend(item: CustomerInvoice) : String = DatabaseCollection().insertSuspend(item, CustomerInvoice.serializer())

    suspend fun insertAllSuspend(items: List<CustomerInvoice>?) = DatabaseCollection().insertAllSuspend(items, CustomerInvoice.serializer())

    fun retrieve(
        id: String,
        callback: ((List<CustomerInvoice>) -> Unit)
    ) { DatabaseCollection().findAllByBusinessId(id, CustomerInvoice.serializer()){ callback(it) } }

    /**
     * suspendCoroutine pauses the caller until retrieve's callback resumes it with the list. A
     * second callback would make resume throw IllegalStateException, and no callback leaves the
     * coroutine suspended.
     */
    suspend fun retrieveSuspend(id: String) : List<CustomerInvoice> = suspendCoroutine { continuation: Continuation<List<CustomerInvoice>> ->
        retrieve(id){ items -> continuation.resume(items) }
    }

    fun find(
        id: String,
        callback: ((CustomerInvoice?) -> Unit)
    ) { DatabaseCollection().findOne(id, CustomerInvoice.serializer()){ callback(it) } }

    /**
     * Works like retrieveSuspend for a single invoice, and a null result from find resumes the
     * caller with null.
     */
    suspend fun findSuspend(id: String) : CustomerInvoice? = suspendCoroutine { continuation: Continuation<CustomerInvoice?> ->
        find(id){ invoice -> continuation.resume(invoice) }
    }
}
