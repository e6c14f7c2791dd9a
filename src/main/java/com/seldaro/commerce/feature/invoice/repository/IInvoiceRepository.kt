/*
 * Defines invoice screen state as read-only StateFlows, each paired with a suspending emit method
 * that replaces its whole value. Readers collect the flows, and writers go through the matching
 * emit method, so no flow can be changed through its read-only type.
 */
package com.seldaro.commerce.feature.invoice.repository

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.sale.model.Sale
import kotlinx.coroutines.flow.StateFlow

interface IInvoiceRepository {
    val allCustomerInvoice: StateFlow<List<CustomerInvoice>>
    suspend fun emitAllCustomerInvoice(value: List<CustomerInvoice>)

    val allInvoice: StateFlow<List<CustomerInvoice>>
    suspend fun emitAllInvoice(value: List<CustomerInvoice>)

    val unFilteredCustomerInvoice: StateFlow<List<CustomerInvoice>>
    suspend fun emitUnFilteredCustomerInvoice(value: List<CustomerInvoice>)

    /**
     * Holds a single invoice, or null when none has been set.
     */
    val customerInvoice: StateFlow<CustomerInvoice?>
    suspend fun emitCustomerInvoice(value: CustomerInvoice?)

    val allSales: StateFlow<List<Sale>>
    suspend fun emitAllSales(value: List<Sale>)

    val searchQuery: StateFlow<String>
    suspend fun emitSearchQuery(value: String)
}
