/*
 * Keeps the customer feature's in-memory state in StateFlows and fills it from the network. Each
 * internal suspend call sends a request through `CustomerNetwork.shared()`. It treats a null from
 * `getOrNull()` or a payload with an empty id as failure. On success it publishes the payload to
 * the flows and, for fetch, create and update, also writes it to `CustomerDatabaseTable`.
 * selectCustomer and setEditCustomer only launch an emit on the private scope, while clear resets
 * every flow at once.
 */
package com.seldaro.business.feature.customer.repository

import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.customer.CustomerDatabaseTable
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
     * SupervisorJob keeps one failed launch from cancelling the scope, so later selectCustomer or
     * setEditCustomer calls still run, and uncaught failures go to the SeldaroScope logging
     * handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CustomerRepository"))
    
    private val _searchQueryState: MutableStateFlow<String> = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState

    /**
     * emit on a MutableStateFlow does not suspend for collectors, and a value equal to the current
     * one is conflated, so collectors see no repeat.
     */
    internal suspend fun emitSearchQuery(value: String) = _searchQueryState.emit(value)

    private val _lastSyncDateState = MutableStateFlow<String?>(null)
    val lastSyncDate: StateFlow<String?> = _lastSyncDateState

    private val _allCustomerState = MutableStateFlow<List<Customer>>(arrayListOf())
    val allCustomer: StateFlow<List<Customer>> = _allCustomerState

    // All customers, not filtered by the search
    private val _allUnFilteredCustomerState = MutableStateFlow<ArrayList<Customer>>(arrayListOf())
    val allUnFilteredCustomer: StateFlow<ArrayList<Customer>> = _allUnFilteredCustomerState

    internal suspend fun emitAllCustomers(value: List<Customer>) =
        _allCustomerState.emit(value)

    private val _customerState = MutableStateFlow<Customer?>(null)
    val customer: StateFlow<Customer?> = _customerState

    internal suspend fun emitCustomer(value: Customer) =
        _customerState.emit(value)


    private val _selectedBannerCustomerState = MutableStateFlow<Customer?>(null)
    val selectedBannerCustomer: StateFlow<Customer?> = _selectedBannerCustomerState

    internal suspend fun emitSelectedCustomer(value: Customer?) =
        _selectedBannerCustomerState.emit(value)


    /**
     * Fetches one page of customers, stores it locally and publishes it: page 0 replaces the list,
     * later pages are appended. Returns the page, empty when the call failed.
     */
    internal suspend fun fetchCustomers(request: FetchCustomerRequest): List<Customer> {
        val response = CustomerNetwork.shared().fetchPaginatedAsync(request).getOrNull()
        val page = response?.payload.orEmpty()
        // Example: page 0 with 20 rows replaces the list. Page 2 with 20 rows appended to 40 gives
        // 60. The rows are inserted into the table before they are published.
        if (page.isNotEmpty()) {
            CustomerDatabaseTable().insert(page)
            emitAllCustomers(if (request.page == 0) page else allCustomer.value + page)
        } else if (response != null && request.page == 0) {
            emitAllCustomers(page)
        }
        return page
    }

    /** Creates a customer; on success it becomes the current customer, heads the list and is stored. */
    internal suspend fun createCustomer(request: CreateCustomerRequest): Boolean {
        val created = CustomerNetwork.shared().createCustomerAsync(request).getOrNull()?.payload
        // An empty id is treated like a missing payload, so nothing is emitted or stored and the
        // call returns false.
        if (created == null || created.id.isEmpty()) return false
        emitCustomer(created)
        // The new customer goes first, so a list of [A, B] becomes [C, A, B].
        emitAllCustomers(listOf(created) + allCustomer.value)
        CustomerDatabaseTable().insert(created)
        return true
    }

    /** Updates a customer; on success it replaces its entry in the list and its stored row. */
    internal suspend fun updateCustomer(request: UpdateCustomerRequest): Boolean {
        val updated = CustomerNetwork.shared().updateCustomerAsync(request).getOrNull()?.payload
        if (updated == null || updated.id.isEmpty()) return false
        emitCustomer(updated)
        // Order and size are kept. If no entry has the id, the list content stays the same, but
        // the customer is still stored.
        emitAllCustomers(allCustomer.value.map { if (it.id == updated.id) updated else it })
        CustomerDatabaseTable().insert(updated)
        return true
    }

    /** Looks a customer up by mobile and makes a match the current customer. */
    internal suspend fun findCustomer(request: FindCustomerRequest): Customer? {
        // takeIf turns a payload with an empty id into null, so the current customer is left as it
        // was.
        val found = CustomerNetwork.shared().findCustomerByMobileAsync(request).getOrNull()?.payload
            ?.takeIf { it.id.isNotEmpty() } ?: return null
        emitCustomer(found)
        return found
    }

    /** Like [findCustomer], and keeps the match as the stored membership. */
    internal suspend fun findMembership(request: FindCustomerRequest): Customer? {
        // The match has already become the current customer inside findCustomer before it is
        // encoded with AppJson and stored.
        val found = findCustomer(request) ?: return null
        UserDefaults.shared().storeMembership(AppJson.json.encodeToString(Customer.serializer(), found))
        return found
    }

    private val editCustomerState = MutableStateFlow<Customer?>(null)
    val editCustomer: StateFlow<Customer?> = editCustomerState

    override fun selectCustomer(cust: Customer) {
        // This returns before the emit runs, so reading customer.value right after the call may
        // still show the old value.
        scope.launch { _customerState.emit(cust) }
    }

    override fun setEditCustomer(cust: Customer?) {
        // Passing null clears the customer being edited.
        scope.launch { editCustomerState.emit(cust) }
    }

    /**
     * This assigns values directly instead of emitting, so it needs no coroutine. An emit that
     * selectCustomer or setEditCustomer launched and that has not yet run can still set its flow
     * after clear.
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
