package com.seldaro.business.feature.customer.repository

import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds customer state. Owns the [CoroutineScope] that [selectCustomer] and
 * [setEditCustomer] use.
 */
class CustomerRepository : ICustomerRepository {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later selectCustomer and
     * setEditCustomer calls still run; failures are logged.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CustomerRepository"))
    
    private val _searchQueryState: MutableStateFlow<String> = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState

    internal suspend fun emitSearchQuery(value: String) = _searchQueryState.emit(value)

    private val _lastSyncDateState = MutableStateFlow<String?>(null)
    val lastSyncDate: StateFlow<String?> = _lastSyncDateState

    private val _allCustomerState = MutableStateFlow<List<Customer>>(arrayListOf())
    val allCustomer: StateFlow<List<Customer>> = _allCustomerState

    // All customers, not filtered by the search
    private val _allUnFilteredCustomerState = MutableStateFlow<ArrayList<Customer>>(arrayListOf())
    val allUnFilteredCustomer: StateFlow<ArrayList<Customer>> = _allUnFilteredCustomerState

    /**
     * A StateFlow skips a value equal to its current one, so emitting an equal list does not
     * notify collectors.
     */
    internal suspend fun emitAllCustomers(value: List<Customer>) =
        _allCustomerState.emit(value)

    private val _customerState = MutableStateFlow<Customer?>(null)
    val customer: StateFlow<Customer?> = _customerState

    internal suspend fun emitCustomer(value: Customer) =
        _customerState.emit(value)


    private val _selectedBannerCustomerState = MutableStateFlow<Customer?>(null)
    val selectedBannerCustomer: StateFlow<Customer?> = _selectedBannerCustomerState

    internal suspend fun emitSelectedCustomer(value: Customer) =
        _selectedBannerCustomerState.emit(value)


    private val editCustomerState = MutableStateFlow<Customer?>(null)
    val editCustomer: StateFlow<Customer?> = editCustomerState

    override fun selectCustomer(cust: Customer) {
        // The emit runs in a launched coroutine, so customer may still hold the previous value
        // right after this returns.
        scope.launch { _customerState.emit(cust) }
    }

    override fun setEditCustomer(cust: Customer?) {
        scope.launch { editCustomerState.emit(cust) }
    }

    /**
     * Writes each value directly, so it takes effect before returning; a selectCustomer or
     * setEditCustomer launch still pending can emit afterwards.
     */
    fun clear() {
        _searchQueryState.value = ""
        _lastSyncDateState.value = null
        _allCustomerState.value = arrayListOf()
        _allUnFilteredCustomerState.value = arrayListOf()
        _customerState.value = null
        _selectedBannerCustomerState.value = null
        editCustomerState.value = null
    }
}
