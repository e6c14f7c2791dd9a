/*
 * Forwards transaction requests to a repository resolved from Koin. Commands and fetches run on a
 * private coroutine scope and return at once with no result, while getters read the repository's
 * current state synchronously, so a getter shows fetched data only after its coroutine has
 * finished. Status, refund and lookup checks use only the repository's single current transaction.
 * The remaining helpers filter, count or sum lists that are passed in or read from the repository,
 * and attachViewModel passes the view model to the inherited setup.
 */
package com.seldaro.commerce.feature.transaction.handler

import com.seldaro.commerce.feature.transaction.repository.ITransactionRepository
import com.seldaro.commerce.feature.transaction.viewModel.TransactionViewModel
import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.core.handler.DomainHandler
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class TransactionHandler : DomainHandler<TransactionViewModel>() {
	/**
	 * Resolved once at construction, so Koin must already have an ITransactionRepository
	 * definition when a handler is built, otherwise get fails.
	 */
	val repository: ITransactionRepository = KoinPlatform.getKoin().get()
	/**
	 * Jobs launched here are never returned or joined, so callers cannot tell when a request
	 * finishes except by watching repository state.
	 */
	private val scope: CoroutineScope = SeldaroScope.create()
	
	companion object {
		// Whether every call yields the same instance depends on how TransactionHandler is
		// registered in Koin.
		fun shared(): TransactionHandler {
			return KoinPlatform.getKoin().get()
		}
	}
	
	fun attachViewModel(viewModel: TransactionViewModel) {
		setup(viewModel)
	}
	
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
		// Arguments are forwarded unchanged, including empty-string defaults. No validation runs
		// here, so any checks such as validateAmount must be called by the caller first.
		scope.launch {
			repository.createTransaction(
				walletId = walletId,
				userId = userId,
				businessId = businessId,
				customerId = customerId,
				orderId = orderId,
				type = type,
				amount = amount,
				currency = currency,
				currencySymbol = currencySymbol,
				description = description,
				reference = reference,
				paymentMethod = paymentMethod,
				gatewayResponse = gatewayResponse
			)
		}
	}
	
	fun retrieveTransactions(
		transactionId: String? = null,
		walletId: String? = null,
		userId: String? = null,
		customerId: String? = null,
		businessId: String? = null,
		orderId: String? = null
	) {
		// Every null filter is passed through as null, and how the repository combines them
		// decides which transactions are fetched.
		scope.launch {
			repository.retrieveTransactions(
				transactionId = transactionId,
				walletId = walletId,
				userId = userId,
				customerId = customerId,
				businessId = businessId,
				orderId = orderId
			)
		}
	}
	
	fun updateTransaction(
		transactionId: String,
		status: String? = null,
		gatewayResponse: String? = null,
		description: String? = null,
		reference: String? = null
	) {
		// Null fields are forwarded as null rather than dropped, so the repository decides whether
		// null means "leave unchanged".
		scope.launch {
			repository.updateTransaction(
				transactionId = transactionId,
				status = status,
				gatewayResponse = gatewayResponse,
				description = description,
				reference = reference
			)
		}
	}
	
	fun deleteTransaction(transactionId: String) {
		scope.launch {
			repository.deleteTransaction(transactionId)
		}
	}
	
	fun getTransactionsByWallet(walletId: String) {
		scope.launch {
			repository.getTransactionsByWallet(walletId)
		}
	}
	
	fun getTransactionsByUser(userId: String) {
		scope.launch {
			repository.getTransactionsByUser(userId)
		}
	}
	
	fun getTransactionsByCustomer(customerId: String) {
		scope.launch {
			repository.getTransactionsByCustomer(customerId)
		}
	}
	
	fun getTransactionsByOrder(orderId: String) {
		scope.launch {
			repository.getTransactionsByOrder(orderId)
		}
	}
	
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
		// canProcessPayment is not consulted, so a zero amount or empty walletId still reaches the
		// repository.
		scope.launch {
			repository.processPayment(
				walletId = walletId,
				orderId = orderId,
				amount = amount,
				paymentMethod = paymentMethod,
				description = description,
				userId = userId,
				businessId = businessId,
				customerId = customerId
			)
		}
	}
	
	fun processRefund(
		transactionId: String,
		amount: Long,
		reason: String = ""
	) {
		scope.launch {
			repository.processRefund(transactionId, amount, reason)
		}
	}
	
	fun verifyTransaction(transactionId: String) {
		scope.launch {
			repository.verifyTransaction(transactionId)
		}
	}
	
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
		scope.launch {
			repository.exportTransactions(
				walletId = walletId,
				userId = userId,
				customerId = customerId,
				businessId = businessId,
				startDate = startDate,
				endDate = endDate,
				type = type,
				status = status
			)
		}
	}
	
	/**
	 * A synchronous read, so it can be null or stale while a launched fetch is still running.
	 */
	fun getCurrentTransaction(): Transaction? {
		return repository.getCurrentTransaction()
	}
	
	fun getAllTransactions(): List<Transaction> {
		return repository.getAllTransactions()
	}
	
	fun getTransactionsByType(type: String): List<Transaction> {
		return repository.getTransactionsByType(type)
	}
	
	fun getTransactionsByStatus(status: String): List<Transaction> {
		return repository.getTransactionsByStatus(status)
	}
	
	fun clearError() {
		repository.clearError()
	}
	
	fun canProcessPayment(walletId: String, amount: Long): Boolean {
		return amount > 0 && validateWalletId(walletId)
	}
	
	fun canProcessRefund(transactionId: String, amount: Long): Boolean {
		// Only the current transaction is considered. If it is "t1", completed and 500, then
		// ("t1", 500) is true, while ("t1", 600), ("t1", 0) and ("t2", 100) are all false.
		val transaction = getCurrentTransaction()
		return transaction?.let {
			it.transactionId == transactionId && 
			it.status.name.lowercase() == "completed" && 
			amount <= it.amount &&
			validateAmount(amount)
		} ?: false
	}
	
	fun getTransactionStatus(transactionId: String): String? {
		val transaction = getCurrentTransaction()
		return transaction?.let {
			// Returns null both when there is no current transaction and when the ids differ, so
			// every isTransaction check below is false in either case.
			if (it.transactionId == transactionId) {
				it.status.name.lowercase()
			} else null
		}
	}
	
	fun isTransactionCompleted(transactionId: String): Boolean {
		// These compare against the lowercased enum constant name, so a status whose name differs
		// only in case still matches.
		return getTransactionStatus(transactionId) == "completed"
	}
	
	fun isTransactionPending(transactionId: String): Boolean {
		return getTransactionStatus(transactionId) == "pending"
	}
	
	fun isTransactionFailed(transactionId: String): Boolean {
		return getTransactionStatus(transactionId) == "failed"
	}
	
	fun isTransactionCancelled(transactionId: String): Boolean {
		return getTransactionStatus(transactionId) == "cancelled"
	}
	
	fun getTotalAmount(): Long {
		return repository.getTotalAmount()
	}
	
	fun getTotalAmountByType(type: String): Long {
		return repository.getTotalAmountByType(type)
	}
	
	/**
	 * Counts are computed by re-reading the repository list on each call rather than from a stored
	 * count.
	 */
	fun getTransactionCount(): Int {
		return getAllTransactions().size
	}
	
	fun getTransactionCountByType(type: String): Int {
		return getTransactionsByType(type).size
	}
	
	fun getTransactionCountByStatus(status: String): Int {
		return getTransactionsByStatus(status).size
	}
	
	fun validateTransactionId(transactionId: String): Boolean {
		return transactionId.isNotEmpty()
	}
	
	fun validateWalletId(walletId: String): Boolean {
		return walletId.isNotEmpty()
	}
	
	fun validateAmount(amount: Long): Boolean {
		return amount > 0
	}
	
	fun validatePaymentMethod(paymentMethod: String): Boolean {
		return paymentMethod.isNotEmpty()
	}
	
	fun validateOrderId(orderId: String): Boolean {
		return orderId.isNotEmpty()
	}
	
	// MARK: - Helper Methods
	
	fun calculateTotal(transactions: List<Transaction>): Long {
		// Sums the Long amounts, giving 0 for an empty list.
		return transactions.sumOf { it.amount }
	}
	
	fun getCount(transactions: List<Transaction>): Int {
		return transactions.size
	}
	
	fun filterByType(transactions: List<Transaction>, type: String): List<Transaction> {
		// Only the enum name is lowercased, so a type argument containing capitals never matches
		// anything.
		return transactions.filter { it.type.name.lowercase() == type }
	}
	
	fun filterByDateRange(transactions: List<Transaction>, startDate: String, endDate: String): List<Transaction> {
		// Compares strings lexicographically and inclusively, which orders correctly only when
		// both bounds use the same fixed-width, year-first format as createdAt. A timestamp that
		// extends a date-only endDate sorts after it, so records from the end day itself are
		// excluded.
		return transactions.filter { transaction ->
			transaction.createdAt >= startDate && transaction.createdAt <= endDate
		}
	}
	
	/**
	 * The stored error is cleared before logging, so the message passed in survives only in the
	 * log.
	 */
	fun handleError(error: String) {
		repository.clearError()
		SeldaroLogger.e("TransactionHandler", "Transaction error: $error")
	}
	
	/**
	 * Re-fetches just the current transaction by its id, and does nothing when there is none.
	 */
	fun syncTransactionData() {
		getCurrentTransaction()?.let { transaction ->
			retrieveTransactions(transactionId = transaction.transactionId)
		}
	}
	
	fun refreshTransactions() {
		// Widens the fetch to every transaction of the current transaction's wallet.
		getCurrentTransaction()?.let { transaction ->
			retrieveTransactions(walletId = transaction.walletId)
		}
	}
	
	// MARK: - Utility Methods
	
	fun searchTransactions(query: String): List<Transaction> {
		// Case-insensitive substring match over three fields. An empty query matches every
		// transaction, because every string contains the empty string.
		return getAllTransactions().filter { transaction ->
			transaction.description.contains(query, ignoreCase = true) ||
			transaction.reference.contains(query, ignoreCase = true) ||
			transaction.transactionId.contains(query, ignoreCase = true)
		}
	}
	
	fun filterTransactionsByDateRange(startDate: String, endDate: String): List<Transaction> {
		return getAllTransactions().filter { transaction ->
			transaction.createdAt >= startDate && transaction.createdAt <= endDate
		}
	}
	
	fun filterTransactionsByAmountRange(minAmount: Double, maxAmount: Double): List<Transaction> {
		// The Long amount is compared with Double bounds inclusively, so with amount 150 and
		// bounds 100.0 and 150.0 the transaction is kept.
		return getAllTransactions().filter { transaction ->
			transaction.amount >= minAmount && transaction.amount <= maxAmount
		}
	}
}
