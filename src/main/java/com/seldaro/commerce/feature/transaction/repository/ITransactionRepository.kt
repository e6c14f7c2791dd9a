/*
 * Declares the contract for a transaction store. Observable state is exposed as StateFlows: the
 * transaction list, the current transaction, error text and a loading flag. Alongside them sit
 * suspend operations for create, query, update, delete, payment, refund, verification and export.
 * Every suspend operation returns Unit, so callers can only see outcomes through the flows or the
 * synchronous getters. The emit methods take values of the same types that those flows carry.
 */
package com.seldaro.commerce.feature.transaction.repository

import com.seldaro.core.feature.transaction.model.Transaction
import kotlinx.coroutines.flow.StateFlow

interface ITransactionRepository {
    /**
     * Despite the name, this is a StateFlow, so a new collector receives the latest list as soon
     * as it subscribes.
     */
    val transactionsLiveData: StateFlow<List<Transaction>>
    fun getCurrentTransaction(): Transaction?
    val transactionState: StateFlow<Transaction?>
    val errorMessage: StateFlow<String?>
    val isLoading: StateFlow<Boolean>
    suspend fun createTransaction(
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
    )
    /**
     * Every filter is nullable, so a caller can leave out any criterion by passing null.
     */
    suspend fun retrieveTransactions(
        transactionId: String?,
        walletId: String?,
        userId: String?,
        customerId: String?,
        businessId: String?,
        orderId: String?
    )
    /**
     * Only the transaction id is required; each nullable field may be passed as null.
     */
    suspend fun updateTransaction(
        transactionId: String,
        status: String?,
        gatewayResponse: String?,
        description: String?,
        reference: String?
    )
    suspend fun deleteTransaction(transactionId: String)
    suspend fun processPayment(
        walletId: String,
        orderId: String,
        amount: Long,
        paymentMethod: String,
        description: String,
        userId: String,
        businessId: String,
        customerId: String
    )
    suspend fun processRefund(transactionId: String, amount: Long, reason: String)
    suspend fun verifyTransaction(transactionId: String)
    /**
     * The date range is passed as strings, and all eight filters are optional.
     */
    suspend fun exportTransactions(
        walletId: String?,
        userId: String?,
        customerId: String?,
        businessId: String?,
        startDate: String?,
        endDate: String?,
        type: String?,
        status: String?
    )
    suspend fun getTransactionsByWallet(walletId: String)
    suspend fun getTransactionsByUser(userId: String)
    suspend fun getTransactionsByOrder(orderId: String)
    suspend fun getTransactionsByCustomer(customerId: String)
    /**
     * Unlike the suspend getTransactionsBy methods above, these methods return their result
     * directly instead of returning Unit.
     */
    fun getTransactionsByType(type: String): List<Transaction>
    fun getTransactionsByStatus(status: String): List<Transaction>
    /**
     * Totals are Long, the same type used for amounts in createTransaction, processPayment and
     * processRefund.
     */
    fun getTotalAmountByType(type: String): Long
    fun getTotalAmount(): Long
    fun clearError()
    suspend fun emitTransaction(value: Transaction?)
    suspend fun emitError(value: String?)
    suspend fun emitTransactions(value: List<Transaction>)
    fun getAllTransactions(): List<Transaction>
}
