/*
 * Backs the customer screens of one business by re-exposing the StateFlows of CustomerRepository
 * and turning UI actions into repository calls. The customer list is first filled from the local
 * CustomerDatabaseTable, then refreshed through fetchCustomers, with paging tracked in currentPage
 * and hasMorePages. Those two values live in the saved state, while isLoadingMore does not. Field
 * edits build a new copy of editCustomer, and updateCustomer later sends that copy. Most requests
 * read the selected store from BusinessStoreRepository, so a store must be chosen before they are
 * called.
 */
package com.seldaro.business.feature.customer.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.business.feature.customer.repository.CustomerRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.preserveBaseExact
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.customer.CustomerDatabaseTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer

class CustomerViewModel: AppViewModel {

    val business: Business

    val repository: CustomerRepository
    private val storeRepository: BusinessStoreRepository
    
    /**
     * Saved under "currentPage" with a default of 0. It is reset to 0 by loadCustomers and moves
     * forward only when loadMore gets a non-empty page back.
     */
    internal val _currentPage: MutableStateFlow<Int>
    val currentPage: StateFlow<Int>
    internal val _hasMorePages: MutableStateFlow<Boolean>
    val hasMorePages: StateFlow<Boolean>
    /**
     * A plain flow kept out of saved state, so it starts as false again whenever the view model is
     * rebuilt. It stops loadMore from starting a second request while one is still running.
     */
    internal val _isLoadingMore: MutableStateFlow<Boolean>
    val isLoadingMore: StateFlow<Boolean>

    constructor(business: Business, savedState: SeldaroSavedState = SeldaroSavedState.inMemory()) : super(savedState) {
        this.business = business
        this.repository = SeldaroKoin.get<CustomerRepository>()
        this.storeRepository = SeldaroKoin.get<BusinessStoreRepository>()
        
        this._currentPage = savedState.asMutableStateFlow("currentPage", Int.serializer(), 0)
        this.currentPage = _currentPage.asStateFlow()
        this._hasMorePages = savedState.asMutableStateFlow("hasMorePages", Boolean.serializer(), true)
        this.hasMorePages = _hasMorePages.asStateFlow()
        this._isLoadingMore = MutableStateFlow(false)
        this.isLoadingMore = _isLoadingMore.asStateFlow()
    }
    
    /**
     * Builds a Business with only its id set, which is enough here because this class reads no
     * other Business field.
     */
    constructor(businessId: String) : this(Business().apply { this.id = businessId }) {}

    val allCustomer: StateFlow<List<Customer?>?>
        get() = repository.allCustomer

    val customer: StateFlow<Customer?>
        get() = repository.customer

    val selectedBannerCustomer: StateFlow<Customer?>
        get() = repository.selectedBannerCustomer

    val editCustomer: StateFlow<Customer?>
        get() = repository.editCustomer

    val searchQuery: StateFlow<String?>
        get() = repository.searchQuery

    /**
     * The query emit and the search run separately, so the search does not wait for the new query
     * to reach searchQuery.
     */
    override fun changeSearchQuery(value: String) {
        scope.launch {
            repository.emitSearchQuery(value)
        }
        performSearch(value)
    }

    override fun performSearch(value: String) {
        scope.launch {
            // Search results go into allCustomer through the same emit used by
            // loadCustomersFromStorage, so whichever callback emits last decides the list that is
            // shown.
            CustomerDatabaseTable().search(business.id, value) { filterCustomer ->
                scope.launch {
                    repository.emitAllCustomers(filterCustomer)
                }
            }
        }
    }

    fun setSelectedCustomer(value: Customer?) {
        scope.launch {
            repository.emitSelectedCustomer(value)
        }
    }

    fun editCustomer(value: Customer?) {
        repository.setEditCustomer(value)
    }

    /**
     * Each field editor does nothing when no customer is being edited. Otherwise it copies the
     * current value with one field changed and applies preserveBaseExact against the previous
     * value before storing it.
     */
    fun editCustomerName(value: String) {
        editCustomer.value?.let {
            val newCustomer = it.copy(name = value).preserveBaseExact(it)
            repository.setEditCustomer(newCustomer)
        }
    }

    fun editCustomerMobile(value: String) {
        editCustomer.value?.let {
            val newCustomer = it.copy(mobile = value).preserveBaseExact(it)
            repository.setEditCustomer(newCustomer)
        }
    }
    
    fun editCustomerDialCode(value: String) {
        editCustomer.value?.let {
            val newCustomer = it.copy(dialCode = value).preserveBaseExact(it)
            repository.setEditCustomer(newCustomer)
        }
    }

    

    fun editCustomerEmail(value: String) {
        editCustomer.value?.let {
            val newCustomer = it.copy(emailId = value).preserveBaseExact(it)
            repository.setEditCustomer(newCustomer)
        }
    }

    fun editCustomerBarcode(value: String) {
        editCustomer.value?.let {
            val newCustomer = it.copy(barCode = value).preserveBaseExact(it)
            repository.setEditCustomer(newCustomer)
        }
    }

    /**
     * A general form of the field editors that takes any transform of the customer being edited.
     */
    private fun updateEditCustomer(transform: (Customer) -> Customer) {
        editCustomer.value?.let {
            repository.setEditCustomer(transform(it).preserveBaseExact(it))
        }
    }

    

    /**
     * Shows stored customers at once and then fetches from the network. The first request has no
     * page or limit. If it returns 30 customers, hasMorePages becomes true and the next loadMore
     * asks for page 1.
     */
    fun loadCustomers() {
        loadCustomersFromStorage()
        startLoading()
        val payload = FetchCustomerRequest(
            businessId = business.id,
            storeId = storeRepository.selectedStore.value!!.id,
            lastSyncDate = ""
        )
        scope.launch {
            val customers = repository.fetchCustomers(payload)
            _currentPage.value = 0
            _hasMorePages.value = customers.isNotEmpty()
            stopLoading()
        }
    }

    fun loadMore() {
        // An example run: with currentPage at 2, this asks for page 3 with a limit of 50. A
        // non-empty result sets currentPage to 3. An empty result leaves it at 2 and sets
        // hasMorePages to false, after which every call returns here until loadCustomers resets
        // it.
        if (_hasMorePages.value && !_isLoadingMore.value) {
            // The flag is set before launching, so a second call made before the coroutine runs is
            // turned away.
            _isLoadingMore.value = true
            val nextPage = _currentPage.value + 1
            val payload = FetchCustomerRequest(
                businessId = business.id,
                storeId = storeRepository.selectedStore.value!!.id,
                lastSyncDate = "",
                page = nextPage,
                limit = 50
            )
            scope.launch {
                val customers = repository.fetchCustomers(payload)
                if (customers.isNotEmpty()) {
                    _currentPage.value = nextPage
                }
                _hasMorePages.value = customers.isNotEmpty()
                _isLoadingMore.value = false
            }
        }
    }

    internal fun loadCustomersFromStorage() {
        CustomerDatabaseTable().retrieve(business.id) { data ->
            scope.launch {
                repository.emitAllCustomers(data)
            }
        }
    }

    

    /**
     * The callback gets the repository's result only after loading has stopped, and it runs inside
     * the view model's scope.
     */
    fun createNewCustomer(name: String, dialCode: String, mobile: String, email: String, barcode: String, callBack: (Boolean) -> Unit) {
        val payload = CreateCustomerRequest(
            userId = AuthHandler.shared().userId,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value!!.id,
            name = name,
            dialCode = dialCode,
            mobile = mobile,
            emailId = email,
            barCode = barcode,
            deviceId = AuthHandler.shared().deviceId
        )
        startLoading()
        scope.launch {
            val success = repository.createCustomer(payload)
            stopLoading()
            callBack(success)
        }
    }

    

    fun updateCustomer(callBack: (Boolean) -> Unit) {

        // When editCustomer is null there is no payload, so loading never starts and callBack is
        // never called. The fields are read again from editCustomer.value, and any that are null
        // are sent as empty strings.
        val payload = editCustomer.value?.let {
            UpdateCustomerRequest(
                id = it.id,
                userId = AuthHandler.shared().userId,
                businessId = business.id,
                storeId = storeRepository.selectedStore.value!!.id,
                name = editCustomer.value?.name ?: "",
                dialCode = editCustomer.value?.dialCode ?: "",
                mobile = editCustomer.value?.mobile ?: "",
                emailId = editCustomer.value?.emailId ?: "",
                barCode = editCustomer.value?.barCode ?: "",
                deviceId = AuthHandler.shared().deviceId
            )
        }

        payload?.let {
            startLoading()
            scope.launch {
                val success = repository.updateCustomer(it)
                stopLoading()
                callBack(success)
            }
        }

    }

    /**
     * Uses the customer's own storeId rather than the selected store, so this path works without a
     * selected store.
     */
    fun assignToGroup(customer: Customer, customerGroupId: String, callBack: (Boolean) -> Unit) {
        val payload = UpdateCustomerRequest(
            id = customer.id,
            customerGroupId = customerGroupId,
            userId = AuthHandler.shared().userId,
            businessId = business.id,
            storeId = customer.storeId,
            name = customer.name,
            dialCode = customer.dialCode,
            mobile = customer.mobile,
            emailId = customer.emailId,
            barCode = customer.barCode,
            deviceId = AuthHandler.shared().deviceId
        )
        startLoading()
        scope.launch {
            val success = repository.updateCustomer(payload)
            stopLoading()
            callBack(success)
        }
    }
    
    /**
     * Returns nothing itself. Any result reaches the UI only through the repository.
     */
    fun findCustomerByMobile(mobile: String, dialCode: String) {
        val payload = FindCustomerRequest(
            mobile = mobile,
            dialCode = dialCode,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value!!.id
        )
        scope.launch {
            repository.findCustomer(payload)
        }
    }


    fun loadMembership(mobile: String, dialCode: String) {
        // A stored "membership_details" value for the same mobile and dialCode takes precedence,
        // and then no request is made.
        val data = UserDefaults.shared().retrieve("membership_details")
        // Decoding happens on the calling thread before any coroutine starts. If the stored text
        // is not valid Customer JSON, decodeFromString throws out of loadMembership.
        if (data.isNotEmpty()) {
            SeldaroLogger.d("CustomerViewModel", "loadMembership: parsing from storage: ${data}")
            val customer = jsonDecoder.decodeFromString<Customer>(data)
            // Both values must match. A stored customer with the same mobile but a different
            // dialCode falls through to the network request.
            if (customer.mobile == mobile && customer.dialCode == dialCode) {
                scope.launch {
                    repository.emitCustomer(customer)
                }
                return
            }
        }
        val payload = FindCustomerRequest(
            mobile = mobile,
            dialCode = dialCode,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value!!.id
        )
        scope.launch {
            repository.findMembership(payload)
        }
    }

}
