/*
 * Holds invoice screen state for one business by exposing the repository's invoice flows and
 * pushing new lists into them from local storage, the network and in-memory search. Fetches first
 * show the stored invoices, then call the server, write the result into the invoice table and read
 * the table again, so the stored rows decide what the flows finally show. Search filters the full
 * customer list into the displayed list and leaves the full list as it is. The page number,
 * more-pages flag and loading flag guard loadMore so that only one page request runs at a time.
 * Most emits run in launched coroutines, so they land after the calling method returns.
 */
package com.seldaro.commerce.feature.invoice.viewModel

import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.invoice.handler.InvoiceHandler
import com.seldaro.commerce.feature.invoice.network.InvoiceNetwork
import com.seldaro.commerce.feature.invoice.repository.IInvoiceRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.invoice.network.RetrieveInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceRequest
import com.seldaro.core.feature.sale.model.Sale
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.invoice.InvoiceDatabaseTable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class InvoiceViewModel(val business: Business): AppViewModel() {

    /**
     * Resolved from Koin when the view model is built; every getter below reads its flows, so this
     * class keeps no invoice lists of its own.
     */
    private val repository: IInvoiceRepository = SeldaroKoin.get<IInvoiceRepository>()

    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get<BusinessStoreRepository>()

    private val handler: InvoiceHandler = InvoiceHandler.shared()

    // Pagination state
    private val _currentPage = MutableStateFlow(0)
    /**
     * Starts at 0, so the first loadMore asks for page 1, and it only moves forward when a page
     * returns data.
     */
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()

    private val _hasMorePages = MutableStateFlow(true)
    /**
     * Set to false once a page comes back empty and never set back to true here, so loadMore
     * returns early from then on.
     */
    val hasMorePages: StateFlow<Boolean> = _hasMorePages.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    /**
     * Stays true while a page request is running, so repeated loadMore calls are dropped until the
     * callback clears it.
     */
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    val customerInvoice: StateFlow<CustomerInvoice?>
        get() = repository.customerInvoice
    val allCustomerInvoice: StateFlow<List<CustomerInvoice>>
        get() = repository.allCustomerInvoice

    /**
     * The displayed list that search and the fetches write to, while allCustomerInvoice stays the
     * full list that search filters from.
     */
    val allInvoice: StateFlow<List<CustomerInvoice>>
        get() = repository.allInvoice

    val unFilteredCustomerInvoice: StateFlow<List<CustomerInvoice>>
        get() = repository.unFilteredCustomerInvoice

    val allSalesLiveData: StateFlow<List<Sale>>
        get() = repository.allSales

    val searchQuery: StateFlow<String>
        get() = repository.searchQuery
    fun setSelectedInvoice(invoice: CustomerInvoice) {
        scope.launch {
            repository.emitCustomerInvoice(invoice)
        }
    }

    /**
     * The query emit is launched, but performSearch runs at once with the passed value, so
     * filtering does not wait for searchQuery to change.
     */
    override fun changeSearchQuery(value: String) {
        scope.launch {
            repository.emitSearchQuery(value)
        }
        performSearch(value)
    }

    override fun performSearch(value: String) {
        // An empty query restores the full list and then reloads from storage, which re-emits both
        // lists sorted by invoice number.
        if (value.isEmpty()) {
            scope.launch {
                repository.emitAllInvoice(allCustomerInvoice.value)
            }
            loadFromStorage()
        } else {
            // Filters a snapshot of the full list taken at call time and writes only to
            // allInvoice, so clearing the query can bring every invoice back.
            val list = handler.filterInvoices(
                invoices = allCustomerInvoice.value,
                query = value
            )

            scope.launch {
                repository.emitAllInvoice(list)
            }

        }
    }

    fun fetchAllInvoice() {
        loadFromStorage()

        startLoading()
        val store = storeRepository.selectedStore.value
        val request = RetrieveInvoiceRequest(
            businessId = business.id,
            storeId = store.id,
            lastSyncDate = ""
        )
        scope.launch {
            // stopLoading runs inside the callback whatever the result is, so the loading state
            // ends on failure too.
            InvoiceNetwork.shared().retrieve(request ) { response  ->
                stopLoading()

                scope.launch {
                    if (response?.payload != null) {
                        // Only the displayed list gets the raw payload here; the full list is
                        // refreshed later when the storage reload runs after the insert.
                        repository.emitAllInvoice(response.payload)
                    } else {
                        SeldaroLogger.e("InvoiceViewModel", "fetchAllInvoice: null response or payload")
                    }
                    // The insert is called with whatever payload arrived, null included, and its
                    // completion reloads the table, which resets both lists to the stored rows in
                    // sorted order.
                    InvoiceDatabaseTable().insert(response?.payload ) {
                        loadFromStorage()
                    }
                }
            }
        }

    }
    /**
     * Reports null on success or the server's error message on failure, and never emits the
     * payload directly, so the screen updates only through the storage reload.
     */
    fun fetchAllInvoice(callback: (String?) -> Unit) {
        loadFromStorage()

        startLoading()
        val store = storeRepository.selectedStore.value
        val request = RetrieveInvoiceRequest(
            businessId = business.id,
            storeId = store.id,
            lastSyncDate = ""
        )
        scope.launch {
            InvoiceNetwork.shared().retrieveInvoice(request ) { response, errorMessage ->
                stopLoading()

                scope.launch {
                    if (response != null) {
                        callback(null)
                    } else {
                        callback(errorMessage)
                    }

                    InvoiceDatabaseTable().insert(response?.payload ) {
                        loadFromStorage()
                    }
                }
            }
        }

    }

    /**
     * Load the next page of invoices and append to the existing list.
     */
    fun loadMore() {
        // Returns early after an empty page or while a request is running, so only one page is
        // fetched at a time.
        if (!_hasMorePages.value || _isLoadingMore.value) return
        _isLoadingMore.value = true
        // For example, if currentPage is 2, this requests page 3 with 50 invoices per page.
        val nextPage = _currentPage.value + 1
        val store = storeRepository.selectedStore.value
        val request = RetrieveInvoiceRequest(
            businessId = business.id,
            storeId = store.id,
            lastSyncDate = "",
            page = nextPage,
            limit = 50,
        )
        scope.launch {
            InvoiceNetwork.shared().fetchPaginated(request) { response ->
                _isLoadingMore.value = false
                val data = response?.payload
                // A null response leaves the page number and the flag unchanged, so the next call
                // asks for the same page.
                if (response == null) {
                    SeldaroLogger.e("InvoiceViewModel", "loadMore page=${nextPage}: null response")
                    return@fetchPaginated
                }
                if (data.isNullOrEmpty()) {
                    _hasMorePages.value = false
                    SeldaroLogger.d("InvoiceViewModel", "loadMore page=${nextPage}: no more data")
                    return@fetchPaginated
                }
                _currentPage.value = nextPage
                scope.launch {
                    // Appends the new page in server order without re-sorting and sets both lists
                    // to the combined result, which replaces any active search filter.
                    val current = repository.allCustomerInvoice.value.toMutableList()
                    current.addAll(data)
                    repository.emitAllCustomerInvoice(current)
                    repository.emitAllInvoice(current)
                    // The page is stored without a reload because the lists were already updated
                    // above.
                    InvoiceDatabaseTable().insert(data) { /* no-op */ }
                }
            }
        }
    }
    fun fetchSingleInvoice(id: String) {
        // A non-numeric id leaves this at 0; for example, "1042" becomes 1042 and matches by
        // invoice number or by the id string.
        var cleanedId = 0L
        try {
            cleanedId = id.toLong()
        } catch (e: Exception) {
            // Cancellation is thrown again so coroutine cancellation still propagates; any other
            // parse error is ignored.
            if (e is CancellationException) throw e
        }
        loadFromStorage(cleanedId, id)

        startLoading()

        // The network is only called for a positive number; otherwise loading stops at once and
        // only the storage lookup above applies.
        if (cleanedId > 0) {
            val request = RetrieveSingleInvoiceRequest(
                invoiceId =  cleanedId
            )
            scope.launch {
                InvoiceNetwork.shared().retrieveSingle(request) { response ->
                    stopLoading()
                    // Requires a non-empty invoice id before storing, so an empty payload is
                    // logged instead of inserted.
                    if (response?.payload != null && response.payload?.id?.isNotEmpty() == true) {
                        scope.launch {
                            InvoiceDatabaseTable().insert(response.payload)
                            delay(500)
                            loadFromStorage(cleanedId, id)
                        }
                    } else {
                        SeldaroLogger.e("InvoiceViewModel", "fetchSingleInvoice: null response or payload")
                    }
                }
                
            }
        } else {
            stopLoading()
        }
    }
    /**
     * Reads the invoices stored for this business, sorts them by ascending invoice number and sets
     * both the full list and the displayed list.
     */
    private fun loadFromStorage() {
        InvoiceDatabaseTable().retrieve(business.id) { result ->
            scope.launch {
                val sortedResult = result.sortedBy { it.invoiceNumber }
                repository.emitAllCustomerInvoice(sortedResult)
                repository.emitAllInvoice(sortedResult)
            }
        }
    }

    /**
     * Emits only the first matching row; if nothing matches, customerInvoice keeps its previous
     * value.
     */
    private fun loadFromStorage(invoiceNumber: Long, id: String = "") {
        InvoiceDatabaseTable().retrieve(business.id) { result ->
            scope.launch {
                val filteredResult = mutableListOf<CustomerInvoice>()

                result.forEach {
                    // An empty id skips the string comparison, so only the invoice number can
                    // match.
                    if (it.invoiceNumber == invoiceNumber || (id.isNotEmpty() && it.id == id)) {
                        filteredResult.add(it)
                    }
                }

                if (filteredResult.isNotEmpty()) {
                    repository.emitCustomerInvoice(filteredResult.first())
                }

            }
        }
    }

    fun loadForuserId(id: String) {

        // Looks up the table with the given id instead of business.id, then sorts and emits the
        // rows the same way loadFromStorage does.
        InvoiceDatabaseTable().retrieve(id) { result ->
            scope.launch {
                val sortedResult = result.sortedBy { it.invoiceNumber }
                repository.emitAllCustomerInvoice(sortedResult)
                repository.emitAllInvoice(sortedResult)
            }
        }
    }

    fun loadForUserCustomer(id: String) {
        InvoiceDatabaseTable().retrieve(business.id) { result ->
            scope.launch {
                val invoice = mutableListOf<CustomerInvoice>()
                result.forEach {
                    // Keeps only this business's invoices whose customerId equals the given id,
                    // then sorts them and sets both lists.
                    if (it.customerId == id) {
                        invoice.add(it)
                    }
                }

                val sortedResult = invoice.sortedBy { it.invoiceNumber }
                repository.emitAllCustomerInvoice(sortedResult)
                repository.emitAllInvoice(sortedResult)
            }
        }
    }
}
