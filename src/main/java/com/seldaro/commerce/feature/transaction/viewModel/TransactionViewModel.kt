/*
 * Keeps one immutable transaction screen state in step with a shared transaction repository, and
 * sends user actions to a shared handler. In init, four collectors copy the repository's current
 * transaction, list, loading flag and error into this class's flows. After most writes,
 * updateUiState rebuilds a TransactionUiState snapshot from those flows. Create, payment and
 * refund launch the repository call on scope and clear their busy flag in finally. Most other
 * actions clear the error and hand off to the handler without waiting. loadMore fetches pages
 * straight from the network and appends them under a mutex. Several flows are backed by saved
 * state.
 */
package com.seldaro.commerce.feature.transaction.viewModel

import com.seldaro.commerce.feature.transaction.handler.TransactionHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.core.feature.transaction.network.RetrieveTransactionRequest
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * TransactionViewModel - ViewModel for transaction operations, delegating to [TransactionHandler].
 */
class TransactionViewModel(savedState: SeldaroSavedState = SeldaroSavedState.inMemory()) : AppViewModel(savedState) {
    
    /**
     * The repository is read once from the handler here for observing. createTransaction,
     * processPayment and processRefund read handler.repository again at call time.
     */
    private val handler = TransactionHandler.shared()
    private val repository = handler.repository
    /**
     * Used only by loadMore's append step, so page appends run one at a time. Without it, two
     * overlapping appends could each read the old list and one page would be lost.
     */
    private val transactionsMutex = Mutex()
    
    // UI State
    private val _uiState = MutableStateFlow(TransactionUiState())
    /**
     * Replaced as a whole on each updateUiState call, so collectors never see a partly updated
     * snapshot.
     */
    val uiState: StateFlow<TransactionUiState> = _uiState.asStateFlow()

    // Individual state flows for specific needs (mirrored into _uiState in updateUiState)
    private val _transaction = savedState.asMutableStateFlowNullable("transaction", Transaction.serializer().nullable, null)
    /**
     * Persisted under the key "transaction" with a nullable serializer, so both null and a real
     * transaction survive saved-state restore; null is also the starting value.
     */
    val transaction: StateFlow<Transaction?> = _transaction.asStateFlow()

    /**
     * Two writers: the repository collector replaces the whole list, and loadMore appends to it. A
     * repository emission after paging therefore drops the appended pages.
     */
    private val _transactions = savedState.asMutableStateFlow("transactions", ListSerializer(Transaction.serializer()), emptyList())
    val transactions: StateFlow<List<Transaction>> = _transactions.asStateFlow()

    /**
     * Not persisted, so it starts false after restore. createTransaction checks it to drop a
     * second create while one is in flight.
     */
    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    /**
     * Shared by processPayment and processRefund, so the UI shows one busy flag for both.
     */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    /**
     * Set by validation failures and by the repository's errorMessage collector. Most actions
     * clear it before they start.
     */
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _successMessage = MutableStateFlow<String?>(null)
    /**
     * Cleared at the start of create, update, delete, payment, refund and export, and by
     * clearSuccessMessage.
     */
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    // Pagination state for transactions
    private val _currentPage = savedState.asMutableStateFlow("currentPage", Int.serializer(), 0)
    /**
     * Starts at 0, so the first loadMore asks for page 1. It only moves forward when a page comes
     * back non-empty.
     */
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()

    private val _hasMorePages = savedState.asMutableStateFlow("hasMorePages", Boolean.serializer(), true)
    /**
     * Starts true. Only an empty page sets it false, and nothing in this class sets it back to
     * true, so paging stops for the rest of this saved state's life.
     */
    val hasMorePages: StateFlow<Boolean> = _hasMorePages.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false) // transient — no persistence
    /**
     * Cleared inside the fetch callback, not when the request is sent.
     */
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _totalAmount = savedState.asMutableStateFlow("totalAmount", Long.serializer(), 0L)
    /**
     * Sum of amount over the current list, recomputed whenever the list changes. For amounts 100
     * and 250 it is 350.
     */
    val totalAmount: StateFlow<Long> = _totalAmount.asStateFlow()

    private val _transactionCount = savedState.asMutableStateFlow("transactionCount", Int.serializer(), 0)
    /**
     * Always equal to the size of _transactions at its last recompute.
     */
    val transactionCount: StateFlow<Int> = _transactionCount.asStateFlow()

    init {
        // Attach this ViewModel to the handler
        handler.attachViewModel(this)
        
        // Observe repository state changes
        observeRepository()
    }
    
    /**
     * Each collector runs in its own scope coroutine, so the four sources update independently,
     * and each one rebuilds uiState after copying its value.
     */
    private fun observeRepository() {
        // Observe repository state changes
        scope.launch {
            // collectLatest cancels an unfinished block when a newer value arrives. These bodies
            // never suspend, so in practice every emitted value is applied.
            repository.transactionState.collectLatest { transaction ->
                _transaction.value = transaction
                updateUiState()
            }
        }
        
        scope.launch {
            repository.transactionsLiveData.collectLatest { transactions ->
                _transactions.value = transactions
                // Totals are derived here rather than taken from the handler. A list with amounts
                // 100, 250 and -50 gives totalAmount 300 and transactionCount 3.
                _totalAmount.value = transactions.sumOf { it.amount }
                _transactionCount.value = transactions.size
                updateUiState()
            }
        }
        
        scope.launch {
            // Loading state lives only in repository.isLoading and is read directly in updateUiState().
            // This collector is what rebuilds uiState when it changes.
            repository.isLoading.collectLatest {
                updateUiState()
            }
        }
        
        scope.launch {
            // The repository's error overwrites any local validation message, including a null
            // that clears it.
            repository.errorMessage.collectLatest { errorMessage ->
                _error.value = errorMessage
                updateUiState()
            }
        }
    }
    
    /**
     * Reads isLoading straight from the repository rather than from a local copy. That is why the
     * isLoading collector above only needs to trigger this rebuild.
     */
    private fun updateUiState() {
        _uiState.value = TransactionUiState(
            transaction = _transaction.value,
            transactions = _transactions.value,
            totalAmount = _totalAmount.value,
            transactionCount = _transactionCount.value,
            isLoading = repository.isLoading.value,
            isCreating = _isCreating.value,
            isProcessing = _isProcessing.value,
            error = _error.value,
            successMessage = _successMessage.value
        )
    }
    
    /**
     * Create a new transaction.
     */
    fun createTransaction(
        walletId: String,
        userId: String,
        businessId: String,
        customerId: String,
        orderId: String = "",
        type: String,
        amount: Long,
        currency: String = "",
        currencySymbol: String = "",
        description: String = "",
        reference: String = "",
        paymentMethod: String = "",
        gatewayResponse: String = ""
    ) {
        // Validate inputs before proceeding
        if (!handler.validateAmount(amount)) {
            // A failed check publishes the message at once and no request is launched. The checks
            // run before the duplicate guard, so bad input still sets an error while a create is
            // in flight.
            _error.value = "Invalid amount"
            updateUiState()
            return
        }
        if (!handler.validateWalletId(walletId)) {
            _error.value = "Invalid wallet ID"
            updateUiState()
            return
        }

        // Prevent duplicate requests
        if (_isCreating.value) return

        // Set synchronously before launching, so a second call made before the coroutine starts
        // already hits the duplicate guard.
        _isCreating.value = true
        _error.value = null
        _successMessage.value = null
        // Rebuilding here shows isCreating true and the cleared messages before the network call
        // begins.
        updateUiState()

        scope.launch {
            try {
                // try/finally resets isCreating even if the call throws. The exception is not
                // caught here and continues up to the coroutine's scope.
                handler.repository.createTransaction(
                    walletId,
                    userId,
                    businessId,
                    customerId,
                    orderId,
                    type,
                    amount,
                    currency,
                    currencySymbol,
                    description,
                    reference,
                    paymentMethod,
                    gatewayResponse
                )
            } finally {
                _isCreating.value = false
                updateUiState()
            }
        }
    }
    
    /**
     * Retrieve transactions with filters
     */
    fun retrieveTransactions(
        transactionId: String? = null,
        walletId: String? = null,
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null,
        orderId: String? = null
    ) {
        // Only the error flow is cleared; uiState shows the change at its next rebuild. Results
        // arrive through the repository collectors, not as a return value.
        _error.value = null
        handler.retrieveTransactions(transactionId, walletId, userId, customerId, businessId, orderId)
    }

    /**
     * Loads the next page of transactions and appends results to the existing list.
     *
     * Guards — all must be true before a page is fetched:
     *   1. hasMorePages = true  (server can still deliver data)
     *   2. isLoadingMore = false (prevents simultaneous in-flight requests)
     *
     * State management:
     *   - isLoadingMore → true on entry, false again as soon as the response callback runs.
     *
     * Branches:
     *   Data     → advance _currentPage and append results to _transactions on a scope
     *              coroutine (mutex-protected); totalAmount and transactionCount are
     *              recomputed from the updated list.
     *   Empty    → set _hasMorePages = false to permanently suppress future load-more
     *              attempts; no data is appended.
     */
    fun loadMore(businessId: String? = null) {
        // Returns quietly when paging has ended or a page fetch is already pending, so repeated
        // scroll triggers send at most one request.
        if (!_hasMorePages.value || _isLoadingMore.value) return
        _isLoadingMore.value = true

        // Worked example: with currentPage 2, this asks for page 3 with 50 items per page.
        val nextPage = _currentPage.value + 1
        val request = RetrieveTransactionRequest(
            businessId = businessId,
            page = nextPage,
            limit = 50
        )
        scope.launch {
            // A null response only resets isLoadingMore. currentPage stays put, so the next call
            // asks for the same page again.
            TransactionNetwork.shared().fetchPaginated(request) { response ->
                _isLoadingMore.value = false
                // A null response is a failed request, so the same page can be asked for again.
                if (response == null) return@fetchPaginated
                // A null payload is treated the same as an empty page.
                val newItems = response.payload.orEmpty()
                // currentPage advances only when items arrive. An empty page leaves it at the last
                // page that returned data.
                if (newItems.isNotEmpty()) {
                    _currentPage.value = nextPage
                    // The append runs in a new coroutine, so isLoadingMore can already be false
                    // before the items appear. Example: 50 existing plus 50 new gives 100 items,
                    // with totals summed again over all 100.
                    scope.launch {
                        transactionsMutex.withLock {
                            val updated = _transactions.value.toMutableList().apply { addAll(newItems) }
                            _transactions.value = updated
                            _totalAmount.value = updated.sumOf { it.amount }
                            _transactionCount.value = updated.size
                            updateUiState()
                        }
                    }
                } else {
                    // An empty or null payload ends paging, so no later loadMore call sends a
                    // request.
                    _hasMorePages.value = false
                    SeldaroLogger.d("TransactionViewModel", "loadMore page=$nextPage: no more data")
                }
            }
        }
    }
    
    /**
     * Update transaction status
     */
    fun updateTransaction(
        transactionId: String,
        status: String? = null,
        gatewayResponse: String? = null,
        description: String? = null,
        reference: String? = null
    ) {
        // An invalid ID publishes an error and skips the handler call.
        if (!handler.validateTransactionId(transactionId)) {
            _error.value = "Invalid transaction ID"
            updateUiState()
            return
        }
        
        _error.value = null
        _successMessage.value = null
        // The outcome reaches the UI only through the repository flows collected in
        // observeRepository.
        handler.updateTransaction(
            transactionId = transactionId,
            status = status,
            gatewayResponse = gatewayResponse,
            description = description,
            reference = reference
        )
    }
    
    /**
     * Delete transaction
     */
    fun deleteTransaction(transactionId: String) {
        // Same validation as updateTransaction: an invalid ID stops here with an error message.
        if (!handler.validateTransactionId(transactionId)) {
            _error.value = "Invalid transaction ID"
            updateUiState()
            return
        }
        
        _error.value = null
        _successMessage.value = null
        handler.deleteTransaction(transactionId)
    }
    
    /**
     * Get transactions by wallet
     */
    fun getTransactionsByWallet(walletId: String) {
        _error.value = null
        // Fetched lists come back through transactionsLiveData, which replaces the list and
        // recomputes both totals.
        handler.getTransactionsByWallet(walletId)
    }
    
    /**
     * Get transactions by user
     */
    fun getTransactionsByUser(userId: String) {
        _error.value = null
        handler.getTransactionsByUser(userId)
    }
    
    /**
     * Get transactions by customer
     */
    fun getTransactionsByCustomer(customerId: String) {
        _error.value = null
        handler.getTransactionsByCustomer(customerId)
    }
    
    /**
     * Get transactions by order
     */
    fun getTransactionsByOrder(orderId: String) {
        _error.value = null
        handler.getTransactionsByOrder(orderId)
    }
    
    /**
     * Process payment workflow
     */
    fun processPayment(
        walletId: String,
        orderId: String,
        amount: Long,
        paymentMethod: String,
        description: String = "",
        userId: String = "",
        businessId: String = "",
        customerId: String = ""
    ) {
        // The check runs before isProcessing is set, so a refused payment never shows as busy and
        // is reported as a single combined message.
        if (!handler.canProcessPayment(walletId, amount)) {
            _error.value = "Cannot process payment - insufficient balance or invalid parameters"
            updateUiState()
            return
        }
        
        // isProcessing is set and uiState rebuilt before the payment call is launched.
        _isProcessing.value = true
        _error.value = null
        _successMessage.value = null
        
        updateUiState()
        scope.launch {
            try {
                // Unlike the handler-delegated actions, this awaits the repository call inside the
                // coroutine, so isProcessing covers its full duration.
                handler.repository.processPayment(
                    walletId = walletId,
                    orderId = orderId,
                    amount = amount,
                    paymentMethod = paymentMethod,
                    description = description,
                    userId = userId,
                    businessId = businessId,
                    customerId = customerId
                )
            } finally {
                // Reset once the payment call ends, whether it returns or throws.
                _isProcessing.value = false
                updateUiState()
            }
        }
    }
    
    /**
     * Process refund
     */
    fun processRefund(
        transactionId: String,
        amount: Long,
        reason: String = ""
    ) {
        // Refused refunds stop before isProcessing is set, the same way as payments.
        if (!handler.canProcessRefund(transactionId, amount)) {
            _error.value = "Cannot process refund - invalid transaction or amount"
            updateUiState()
            return
        }
        
        _isProcessing.value = true
        _error.value = null
        _successMessage.value = null
        
        updateUiState()
        scope.launch {
            try {
                // Runs under the same try/finally as payments, so isProcessing is reset whether
                // this returns or throws.
                handler.repository.processRefund(transactionId, amount, reason)
            } finally {
                _isProcessing.value = false
                updateUiState()
            }
        }
    }
    
    /**
     * Verify transaction
     */
    fun verifyTransaction(transactionId: String) {
        // Only the ID format is checked here; the verification result arrives through the
        // repository flows.
        if (!handler.validateTransactionId(transactionId)) {
            _error.value = "Invalid transaction ID"
            updateUiState()
            return
        }
        
        _error.value = null
        handler.verifyTransaction(transactionId)
    }
    
    /**
     * Export transactions
     */
    fun exportTransactions(
        walletId: String? = null,
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        type: String? = null,
        status: String? = null
    ) {
        _error.value = null
        _successMessage.value = null
        // All filters are optional and passed through in this order; nulls are forwarded
        // unchanged.
        handler.exportTransactions(walletId, userId, customerId, businessId, startDate, endDate, type, status)
    }
    
    /**
     * Get current transaction
     */
    fun getCurrentTransaction(): Transaction? {
        // Answers from the handler directly, not from the transaction flow held in this class.
        return handler.getCurrentTransaction()
    }
    
    /**
     * Get all transactions
     */
    fun getAllTransactions(): List<Transaction> {
        // Comes from the handler, so it need not include pages appended locally by loadMore.
        return handler.getAllTransactions()
    }
    
    /**
     * Clear error
     */
    fun clearError() {
        // Clears both the local copy and the handler's error. If the repository then emits null,
        // the collector writes the same value again.
        _error.value = null
        handler.clearError()
        updateUiState()
    }
    
    /**
     * Clear success message
     */
    fun clearSuccessMessage() {
        // Only local state is cleared; the handler is not involved.
        _successMessage.value = null
        updateUiState()
    }
    
    /**
     * Check if can process payment
     */
    fun canProcessPayment(walletId: String, amount: Long): Boolean {
        // Same check processPayment runs first, exposed so the UI can disable actions ahead of
        // time.
        return handler.canProcessPayment(walletId, amount)
    }
    
    /**
     * Check if can process refund
     */
    fun canProcessRefund(transactionId: String, amount: Long): Boolean {
        return handler.canProcessRefund(transactionId, amount)
    }
    
    /**
     * Get transaction status
     */
    fun getTransactionStatus(transactionId: String): String? {
        return handler.getTransactionStatus(transactionId)
    }
    
    /**
     * Check if transaction is completed
     */
    fun isTransactionCompleted(transactionId: String): Boolean {
        return handler.isTransactionCompleted(transactionId)
    }
    
    /**
     * Check if transaction is pending
     */
    fun isTransactionPending(transactionId: String): Boolean {
        return handler.isTransactionPending(transactionId)
    }
    
    /**
     * Check if transaction is failed
     */
    fun isTransactionFailed(transactionId: String): Boolean {
        return handler.isTransactionFailed(transactionId)
    }
    
    /**
     * Check if transaction is cancelled
     */
    fun isTransactionCancelled(transactionId: String): Boolean {
        return handler.isTransactionCancelled(transactionId)
    }
    
    /**
     * Get total amount
     */
    fun getTotalAmount(): Long {
        // Asks the handler, not the totalAmount flow. The two can differ after loadMore has
        // appended pages.
        return handler.getTotalAmount()
    }
    
    /**
     * Get total amount by type
     */
    fun getTotalAmountByType(type: String): Long {
        return handler.getTotalAmountByType(type)
    }
    
    /**
     * Get transactions by type
     */
    fun getTransactionsByType(type: String): List<Transaction> {
        return handler.getTransactionsByType(type)
    }
    
    /**
     * Get transactions by status
     */
    fun getTransactionsByStatus(status: String): List<Transaction> {
        return handler.getTransactionsByStatus(status)
    }
    
    /**
     * Get transaction count
     */
    fun getTransactionCount(): Int {
        // Also asked of the handler rather than the transactionCount flow.
        return handler.getTransactionCount()
    }
    
    /**
     * Get transaction count by type
     */
    fun getTransactionCountByType(type: String): Int {
        return handler.getTransactionCountByType(type)
    }
    
    /**
     * Get transaction count by status
     */
    fun getTransactionCountByStatus(status: String): Int {
        return handler.getTransactionCountByStatus(status)
    }
    
    /**
     * Validate transaction amount
     */
    fun validateAmount(amount: Long): Boolean {
        return handler.validateAmount(amount)
    }
    
    /**
     * Validate transaction ID
     */
    fun validateTransactionId(transactionId: String): Boolean {
        return handler.validateTransactionId(transactionId)
    }
    
    /**
     * Validate wallet ID
     */
    fun validateWalletId(walletId: String): Boolean {
        return handler.validateWalletId(walletId)
    }
    
    /**
     * Validate payment method
     */
    fun validatePaymentMethod(paymentMethod: String): Boolean {
        return handler.validatePaymentMethod(paymentMethod)
    }
    
    /**
     * Validate order ID
     */
    fun validateOrderId(orderId: String): Boolean {
        return handler.validateOrderId(orderId)
    }
    
    /**
     * Sync transaction data
     */
    fun syncTransactionData() {
        handler.syncTransactionData()
    }
    
    /**
     * Refresh transactions
     */
    fun refreshTransactions() {
        // Any refreshed list arrives through the repository collector and replaces pages appended
        // by loadMore.
        handler.refreshTransactions()
    }
    
    /**
     * Search transactions
     */
    fun searchTransactions(query: String): List<Transaction> {
        return handler.searchTransactions(query)
    }
    
    /**
     * Filter transactions by date range
     */
    fun filterTransactionsByDateRange(startDate: String, endDate: String): List<Transaction> {
        return handler.filterTransactionsByDateRange(startDate, endDate)
    }
    
    /**
     * Filter transactions by amount range
     */
    fun filterTransactionsByAmountRange(minAmount: Double, maxAmount: Double): List<Transaction> {
        return handler.filterTransactionsByAmountRange(minAmount, maxAmount)
    }

    /**
     * Unified immutable transaction screen state.
     */
    @Serializable
    data class TransactionUiState(
        val transaction: Transaction? = null,
        val transactions: List<Transaction> = emptyList(),
        val totalAmount: Long = 0L,
        val transactionCount: Int = 0,
        val isLoading: Boolean = false,
        val isCreating: Boolean = false,
        val isProcessing: Boolean = false,
        val error: String? = null,
        val successMessage: String? = null
    ) {
        /**
         * Derived getters have no backing fields, so serializing this state stores only the
         * constructor values.
         */
        val hasTransaction: Boolean get() = transaction != null
        val hasTransactions: Boolean get() = transactions.isNotEmpty()
        val hasError: Boolean get() = error != null
        val hasSuccessMessage: Boolean get() = successMessage != null
        /**
         * Covers the repository load, create and payment/refund flags. isLoadingMore is not part
         * of this state, so paging never counts here.
         */
        val isAnyLoading: Boolean get() = isLoading || isCreating || isProcessing
        /**
         * Integer division truncates: a totalAmount of 1000 over 3 transactions gives 333. A zero
         * count returns 0 instead of dividing by zero.
         */
        val averageAmount: Long get() = if (transactionCount > 0) totalAmount / transactionCount else 0L
    }
}
