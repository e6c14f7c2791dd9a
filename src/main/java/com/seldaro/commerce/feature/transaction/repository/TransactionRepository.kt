/*
 * Keeps a current transaction, a transaction list, a loading flag and an error message in
 * StateFlows, and updates them from transaction network calls. Most operations follow the same
 * pattern: set loading, clear the error, build a request, then in the network callback either
 * publish the payload on a "SUCCESS" status or store the server message or a fallback text, and
 * finally clear loading. Payments go through a replaceable call that returns a Result. Network and
 * timeout failures become a local PENDING transaction, a sync-queue event and a PENDING_SYNC
 * ledger entry. Successful payments and refunds are also written to the ledger, and the local
 * getters only read the last list snapshot.
 */
package com.seldaro.commerce.feature.transaction.repository

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.core.feature.transaction.model.TransactionStatus
import com.seldaro.core.feature.transaction.model.TransactionType
import com.seldaro.core.feature.transaction.network.CreateTransactionRequest
import com.seldaro.core.feature.transaction.network.DeleteTransactionRequest
import com.seldaro.core.feature.transaction.network.ExportTransactionsRequest
import com.seldaro.core.feature.transaction.network.ProcessPaymentRequest
import com.seldaro.core.feature.transaction.network.ProcessPaymentResponse
import com.seldaro.core.feature.transaction.network.ProcessRefundRequest
import com.seldaro.core.feature.transaction.network.RetrieveTransactionRequest
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import com.seldaro.core.feature.transaction.network.UpdateTransactionRequest
import com.seldaro.core.feature.transaction.network.VerifyTransactionRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.ledger.repository.LedgerRepository
import com.seldaro.storage.feature.sync.Sync
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The ledger can be passed in; otherwise a new LedgerRepository is built, and only the default
 * ledgerWrite lambda uses it.
 */
class TransactionRepository(
    private val ledger: LedgerRepository = LedgerRepository()
) : ITransactionRepository {

    /**
     * Shared network instance used by every operation except processPayment, which reaches it only
     * through processPaymentCall.
     */
    private val network: TransactionNetwork = TransactionNetwork.shared()

    /**
     * Used only by recordLedgerEntry. The SupervisorJob keeps one failed launch from cancelling
     * later ones, and the handler logs any exception that escapes.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("TransactionRepository"))

    /**
     * Replaceable payment call that defaults to the network. Its Result failure type decides
     * whether processPayment queues the payment offline or reports an error.
     */
    internal var processPaymentCall: suspend (ProcessPaymentRequest) -> Result<ProcessPaymentResponse> =
        { request -> network.processPaymentAsync(request) }

    /**
     * Replaceable sync hook whose default stores the payload as a "PAYMENT_PROCESSED" event, keyed
     * by the offline transaction id.
     */
    internal var syncEnqueue: suspend (id: String, payload: String, createdAt: Long) -> Unit =
        { id, payload, createdAt -> Sync.repository.insertEvent(id, "PAYMENT_PROCESSED", payload, createdAt) }

    /**
     * Replaceable ledger hook whose default spreads the LedgerWrite fields, in order, into
     * ledger.recordTransaction.
     */
    internal var ledgerWrite: suspend (LedgerWrite) -> Unit =
        { w -> ledger.recordTransaction(w.id, w.sourceType, w.sourceId, w.businessId, w.userId, w.customerId, w.amount, w.currency, w.direction, w.deviceId, w.status) }

    /**
     * Single "current" transaction. Create, update, verify, refund, payment and offline queuing
     * set it; delete and clear reset it to null.
     */
    private val _transactionState = MutableStateFlow<Transaction?>(null)
    override val transactionState = _transactionState.asStateFlow()

    /**
     * Transaction list that retrieve and the getBy* queries replace as a whole. All local filters
     * and totals read only this snapshot.
     */
    private val _transactionsLiveData = MutableStateFlow<List<Transaction>>(emptyList())
    override val transactionsLiveData = _transactionsLiveData.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    override val isLoading = _isLoading.asStateFlow()

    /**
     * Null means no error. Every network operation resets it before its request.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    override val errorMessage = _errorMessage.asStateFlow()



    // -------------------------------------------------------------------
    // Create, Retrieve, Update, Delete
    // -------------------------------------------------------------------

    override suspend fun createTransaction(
        walletId: String,
        userId: String,
        businessId: String,
        customerId: String,
        orderId: String,
        type: String,
        amount: Long,
        currency: String,
        currencySymbol: String,
        description: String,
        reference: String,
        paymentMethod: String,
        gatewayResponse: String
    ) {
        // Setting loading and clearing the error before the request keeps an error from an earlier
        // call from showing during this one.
        _isLoading.value = true
        _errorMessage.value = null

        val request = CreateTransactionRequest(walletId, userId, businessId, customerId, orderId, type, amount, currency, currencySymbol, description, reference, paymentMethod, gatewayResponse)

        // A null response counts as a failure and gets the fallback text. The status is compared
        // case-sensitively here, unlike processPayment, which ignores case.
        network.create(request) { response ->
            if (response?.status == "SUCCESS") {
                // A success with a null payload changes neither the state nor the error; it only
                // clears loading.
                response.payload?.let { _transactionState.value = it }
            } else {
                _errorMessage.value = response?.message ?: "Failed to create transaction"
            }
            _isLoading.value = false
        }
    }

    override suspend fun retrieveTransactions(
        transactionId: String?,
        walletId: String?,
        userId: String?,
        customerId: String?,
        businessId: String?,
        orderId: String?
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = RetrieveTransactionRequest(transactionId, walletId, userId, customerId, businessId, orderId)

        network.retrieve(request) { response ->
            if (response?.status == "SUCCESS") {
                // An empty list still replaces the stored list. The current transaction moves to
                // the first element only when the list is non-empty, so an empty result keeps the
                // previous one.
                response.payload?.let { 
                    _transactionsLiveData.value = it
                    if (it.isNotEmpty()) {
                        _transactionState.value = it.first()
                    }
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to retrieve transactions"
            }
            _isLoading.value = false
        }
    }

    override suspend fun updateTransaction(
        transactionId: String,
        status: String?,
        gatewayResponse: String?,
        description: String?,
        reference: String?
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        // Null fields are passed through to the request unchanged.
        val request = UpdateTransactionRequest(transactionId, status, gatewayResponse, description, reference)

        network.update(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { _transactionState.value = it }
            } else {
                _errorMessage.value = response?.message ?: "Failed to update transaction"
            }
            _isLoading.value = false
        }
    }

    override suspend fun deleteTransaction(transactionId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = DeleteTransactionRequest(transactionId)

        network.delete(request) { response ->
            if (response?.status == "SUCCESS") {
                // The current transaction is cleared whatever id was deleted. The list is not
                // touched, so the deleted entry stays in it until the next retrieve.
                _transactionState.value = null
            } else {
                _errorMessage.value = response?.message ?: "Failed to delete transaction"
            }
            _isLoading.value = false
        }
    }

    // -------------------------------------------------------------------
    // Utility Methods
    // -------------------------------------------------------------------

    override suspend fun getTransactionsByWallet(walletId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        // Only walletId is set by name; the other filters take the request's defaults. Unlike
        // retrieveTransactions, this path never changes the current transaction.
        val request = RetrieveTransactionRequest(walletId = walletId)

        network.getByWallet(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { _transactionsLiveData.value = it }
            } else {
                _errorMessage.value = response?.message ?: "Failed to get wallet transactions"
            }
            _isLoading.value = false
        }
    }

    override suspend fun getTransactionsByUser(userId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = RetrieveTransactionRequest(userId = userId)

        network.getByUser(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { _transactionsLiveData.value = it }
            } else {
                _errorMessage.value = response?.message ?: "Failed to get user transactions"
            }
            _isLoading.value = false
        }
    }

    override suspend fun getTransactionsByCustomer(customerId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = RetrieveTransactionRequest(customerId = customerId)

        network.getByCustomer(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { _transactionsLiveData.value = it }
            } else {
                _errorMessage.value = response?.message ?: "Failed to get customer transactions"
            }
            _isLoading.value = false
        }
    }

    override suspend fun getTransactionsByOrder(orderId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = RetrieveTransactionRequest(orderId = orderId)

        network.getByOrder(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { _transactionsLiveData.value = it }
            } else {
                _errorMessage.value = response?.message ?: "Failed to get order transactions"
            }
            _isLoading.value = false
        }
    }

    // -------------------------------------------------------------------
    // Payment Operations
    // -------------------------------------------------------------------

    override suspend fun processPayment(
        walletId: String,
        orderId: String,
        amount: Long,
        paymentMethod: String,
        description: String,
        userId: String,
        businessId: String,
        customerId: String
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = ProcessPaymentRequest(walletId, orderId, amount, paymentMethod, description, userId, businessId, customerId)

        // onSuccess means the call itself succeeded. The payment is treated as accepted only when
        // the status matches "SUCCESS" in any case and a payload is present.
        processPaymentCall(request).fold(
            onSuccess = { response ->
                val payload = response.payload
                if (response.status.equals("SUCCESS", ignoreCase = true) && payload != null) {
                    _transactionState.value = payload
                    // The ledger credit is awaited here, so loading stays set until it finishes.
                    // The requested amount is used rather than the payload's, e.g. 1500 becomes
                    // "1500" and then 1500.0 in the ledger.
                    recordLedgerEntrySuspend("ORDER", payload.transactionId, amount.toString(), "CREDIT", payload.businessId, payload.userId, payload.customerId, payload.currencyCode)
                } else {
                    // A null or blank server message is replaced by the fallback text.
                    _errorMessage.value = response.message?.takeIf { it.isNotBlank() } ?: "Failed to process payment"
                }
            },
            onFailure = { e ->
                if (e is ApiError.Network || e is ApiError.Timeout) {
                    // Transient failure (offline / timeout) — queue for later sync.
                    queueOfflinePayment(request)
                } else {
                    // Server rejection — not queued and no PENDING_SYNC record is created.
                    val code = (e as? ApiError)?.code ?: "error"
                    // Only the error code is logged. A non-ApiError throwable, or an ApiError
                    // without a code, logs "error".
                    SeldaroLogger.e("TransactionRepository", "processPayment: server rejected payment ($code)")
                    _errorMessage.value = e.message ?: "Failed to process payment"
                }
            }
        )

        // Loading is cleared after either branch has fully finished, including offline queuing and
        // its ledger write.
        _isLoading.value = false
    }

    /** Creates a local PENDING transaction and a PENDING_SYNC ledger entry, and enqueues the payment for sync. */
    private suspend fun queueOfflinePayment(request: ProcessPaymentRequest) {
        // The offline id is "OFFLINE-" followed by the current epoch milliseconds. The same id
        // keys both the sync event and the local pending transaction.
        val offlineId = "OFFLINE-${Clock.System.now().toEpochMilliseconds()}"
        // The request has no currency, so both currency fields are empty. The type is always SALE
        // and the status PENDING.
        val pendingTx = Transaction(
            transactionId = offlineId,
            walletId = request.walletId,
            userId = request.userId,
            businessId = request.businessId,
            customerId = request.customerId,
            type = TransactionType.SALE,
            amount = request.amount,
            currencyCode = "",
            currencySymbol = "",
            status = TransactionStatus.PENDING
        ).also { tx ->
            tx.createdAt = Clock.System.now().toString()
            tx.updatedAt = Clock.System.now().toString()
        }
        // The pending transaction is published before the sync and ledger writes, so observers see
        // it even if those writes fail.
        _transactionState.value = pendingTx

        // Persist payload so the sync worker can replay it.
        val payloadJson = offlinePaymentJson.encodeToString(ProcessPaymentRequest.serializer(), request)
        // A failed enqueue is logged and swallowed, so the PENDING_SYNC ledger entry below is
        // still written. Cancellation is rethrown so the coroutine still stops.
        try {
            syncEnqueue(offlineId, payloadJson, Clock.System.now().toEpochMilliseconds())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("TransactionRepository", "Sync queue failed", e)
        }

        // The order id is the ledger source, with the offline id used when it is empty. The entry
        // has an empty currency and the status PENDING_SYNC instead of the default COMPLETED.
        recordLedgerEntrySuspend(
            "ORDER", request.orderId.ifEmpty { offlineId }, request.amount.toString(), "CREDIT",
            request.businessId, request.userId, request.customerId, "",
            status = "PENDING_SYNC"
        )
    }

    override suspend fun processRefund(transactionId: String, amount: Long, reason: String) {
        // The permission is checked before any state changes. A denial sets only the error and
        // leaves loading untouched.
        val hasRefundPermission = AuthHandler.shared().hasPermission("canProcessRefund")
        if (!hasRefundPermission) {
            _errorMessage.value = "Access Denied: You do not have permission to process refunds."
            return
        }
        _isLoading.value = true
        _errorMessage.value = null

        val request = ProcessRefundRequest(transactionId, amount, reason)

        network.processRefund(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { 
                    _transactionState.value = it
                    // The DEBIT ledger entry is launched on the repository scope instead of being
                    // awaited, so loading is cleared without waiting for the ledger.
                    recordLedgerEntry("REFUND", it.transactionId, amount.toString(), "DEBIT", it.businessId, it.userId, it.customerId, it.currencyCode)
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to process refund"
            }
            _isLoading.value = false
        }
    }

    override suspend fun verifyTransaction(transactionId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = VerifyTransactionRequest(transactionId)

        network.verifyTransaction(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { _transactionState.value = it }
            } else {
                _errorMessage.value = response?.message ?: "Failed to verify transaction"
            }
            _isLoading.value = false
        }
    }

    // -------------------------------------------------------------------
    // Export Operations
    // -------------------------------------------------------------------

    override suspend fun exportTransactions(
        walletId: String?,
        userId: String?,
        customerId: String?,
        businessId: String?,
        startDate: String?,
        endDate: String?,
        type: String?,
        status: String?
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val request = ExportTransactionsRequest(walletId, userId, customerId, businessId, startDate, endDate, type, status)

        network.exportTransactions(request) { response ->
            if (response?.status == "SUCCESS") {
                // On success the payload is only logged, so no flow holds the exported result.
                SeldaroLogger.d("TransactionRepository", "Transactions exported: ${response.payload}")
            } else {
                _errorMessage.value = response?.message ?: "Failed to export transactions"
            }
            _isLoading.value = false
        }
    }

    // -------------------------------------------------------------------
    // External Setters
    // -------------------------------------------------------------------

    override suspend fun emitTransactions(value: List<Transaction>) { _transactionsLiveData.emit(value) }
    /**
     * On a MutableStateFlow, emit sets the value without suspending, so this matches a direct
     * assignment.
     */
    override suspend fun emitTransaction(value: Transaction?) { _transactionState.emit(value) }
    override suspend fun emitError(value: String?) { _errorMessage.emit(value) }
    /**
     * Clears only the error and leaves the other flows as they are.
     */
    override fun clearError() { _errorMessage.value = null }

    // -------------------------------------------------------------------
    // Local Utility Methods
    // -------------------------------------------------------------------

    override fun getCurrentTransaction(): Transaction? {
        // Returns the snapshot at call time; later network callbacks can replace it.
        return _transactionState.value
    }

    override fun getAllTransactions(): List<Transaction> {
        return _transactionsLiveData.value
    }

    /**
     * The enum name is lowercased but the argument is not, so "sale" matches SALE while "SALE"
     * matches nothing.
     */
    override fun getTransactionsByType(type: String): List<Transaction> {
        return _transactionsLiveData.value.filter { it.type.name.lowercase() == type }
    }

    override fun getTransactionsByStatus(status: String): List<Transaction> {
        // Same matching as getTransactionsByType: the status argument must be given in lowercase.
        return _transactionsLiveData.value.filter { it.status.name.lowercase() == status }
    }

    override fun getTotalAmount(): Long {
        // Sums every amount as stored, whatever its type or status. An empty list gives 0.
        return _transactionsLiveData.value.sumOf { it.amount }
    }

    override fun getTotalAmountByType(type: String): Long {
        // Uses the same lowercase type matching as getTransactionsByType before summing. A type
        // with no matches gives 0.
        return _transactionsLiveData.value.filter { it.type.name.lowercase() == type }.sumOf { it.amount }
    }

    private fun recordLedgerEntry(
        sourceType: String,
        sourceId: String,
        amount: String,
        direction: String,
        businessId: String,
        userId: String,
        customerId: String,
        currency: String,
        deviceId: String = "UNKNOWN"
    ) {
        // Returns at once. Errors other than cancellation are already caught inside
        // recordLedgerEntrySuspend, so the scope handler rarely sees them.
        scope.launch {
            recordLedgerEntrySuspend(sourceType, sourceId, amount, direction, businessId, userId, customerId, currency, deviceId)
        }
    }

    private suspend fun recordLedgerEntrySuspend(
        sourceType: String,
        sourceId: String,
        amount: String,
        direction: String,
        businessId: String,
        userId: String,
        customerId: String,
        currency: String,
        deviceId: String = "UNKNOWN",
        status: String = "COMPLETED"
    ) {
        // The ledger id is epoch milliseconds, a dash, and a random number from 0 to 999, e.g. a
        // suffix of "-42".
        val id = "${Clock.System.now().toEpochMilliseconds()}-${(0..999).random()}"
        // The current device's id wins when it is non-empty; otherwise the deviceId argument,
        // "UNKNOWN" by default, is used.
        val current = DeviceHandler.shared().repository.currentDevice.value
        // Prefer the current device's id when it is known.
        val deviceIdValue = if (current.deviceId.isNotEmpty()) current.deviceId else deviceId
        try {
            // The amount string is parsed to a Double, and an unparsable value is stored as 0.0.
            // For example, "1500" becomes 1500.0 and "abc" becomes 0.0.
            ledgerWrite(LedgerWrite(id, sourceType, sourceId, businessId, userId, customerId, amount.toDoubleOrNull() ?: 0.0, currency, direction, deviceIdValue, status))
        } catch (e: Exception) {
            // Only cancellation propagates. Any other ledger failure is logged, and the caller
            // continues as if the write had succeeded.
            if (e is CancellationException) throw e
            SeldaroLogger.e("TransactionRepository", "Ledger write failed", e)
        }
    }

    /**
     * Resets all four flows to their initial values. It does not cancel the scope, so ledger
     * writes already launched still run.
     */
    fun clear() {
        _transactionState.value = null
        _transactionsLiveData.value = emptyList()
        _isLoading.value = false
        _errorMessage.value = null
    }
}

/** Encodes offline payments for the sync queue with every field, so the replay sends the request as-is. */
private val offlinePaymentJson = Json { encodeDefaults = true }
