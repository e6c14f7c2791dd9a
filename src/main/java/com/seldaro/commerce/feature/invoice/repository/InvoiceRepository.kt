/*
 * Backs each repository flow with a private MutableStateFlow exposed through a read-only getter,
 * so only the emit methods and clear can change values. Every flow starts empty, with empty lists,
 * a null invoice and a blank query. clear resets all of them by assigning value, which needs no
 * coroutine, unlike the suspending emit methods.
 */
package com.seldaro.commerce.feature.invoice.repository

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.sale.model.Sale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InvoiceRepository : IInvoiceRepository {

    private val _allCustomerInvoiceLiveData = MutableStateFlow<List<CustomerInvoice>>(arrayListOf())
    override val allCustomerInvoice: StateFlow<List<CustomerInvoice>> get() = _allCustomerInvoiceLiveData
    /**
     * emit on a MutableStateFlow never actually suspends. Emitting a value equal to the current
     * one is conflated, so collectors are not notified.
     */
    override suspend fun emitAllCustomerInvoice(value: List<CustomerInvoice>) { _allCustomerInvoiceLiveData.emit(value) }

    private val _allInvoiceState = MutableStateFlow<List<CustomerInvoice>>(arrayListOf())
    override val allInvoice: StateFlow<List<CustomerInvoice>> get() = _allInvoiceState
    override suspend fun emitAllInvoice(value: List<CustomerInvoice>) { _allInvoiceState.emit(value) }

    private val _unFilteredCustomerInvoiceLiveData = MutableStateFlow<List<CustomerInvoice>>(arrayListOf())
    override val unFilteredCustomerInvoice: StateFlow<List<CustomerInvoice>> get() = _unFilteredCustomerInvoiceLiveData
    override suspend fun emitUnFilteredCustomerInvoice(value: List<CustomerInvoice>) { _unFilteredCustomerInvoiceLiveData.emit(value) }

    private val _customerInvoiceLiveData = MutableStateFlow<CustomerInvoice?>(null)
    override val customerInvoice: StateFlow<CustomerInvoice?> get() = _customerInvoiceLiveData
    override suspend fun emitCustomerInvoice(value: CustomerInvoice?) { _customerInvoiceLiveData.emit(value) }

    private val _allSalesLiveData = MutableStateFlow<List<Sale>>(arrayListOf())
    override val allSales: StateFlow<List<Sale>> get() = _allSalesLiveData
    override suspend fun emitAllSales(value: List<Sale>) { _allSalesLiveData.emit(value) }

    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String> get() = _searchQueryState
    override suspend fun emitSearchQuery(value: String) { _searchQueryState.emit(value) }

    /**
     * Assigning value directly lets non-suspending callers reset state. Collectors see the reset
     * values, but a flow that is already empty is not emitted again.
     */
    fun clear() {
        _allCustomerInvoiceLiveData.value = arrayListOf()
        _allInvoiceState.value = arrayListOf()
        _unFilteredCustomerInvoiceLiveData.value = arrayListOf()
        _customerInvoiceLiveData.value = null
        _allSalesLiveData.value = arrayListOf()
        _searchQueryState.value = ""
    }
}
