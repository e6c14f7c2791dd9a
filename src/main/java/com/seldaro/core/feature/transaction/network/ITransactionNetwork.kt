/*
 * Declares the network contract for transactions: basic create, read, update and delete, payments,
 * refunds, filtered lookups, verification, export and paged fetches. Every operation comes in two
 * suspend forms. The deprecated form hands a nullable response to a callback, and the Async form
 * returns a Result. Each deprecation's ReplaceWith points the IDE at the Async form with the same
 * request argument, so a call can be migrated without changing its request.
 */
package com.seldaro.core.feature.transaction.network

interface ITransactionNetwork {

    // ==============================
    // CRUD
    // ==============================

    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    suspend fun retrieve(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit)

    /**
     * In the callback form a null response is the only signal of trouble. A Result can instead
     * carry an exception, so callers should handle the failure branch rather than test for null.
     */
    suspend fun retrieveAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse>

    /**
     * Every deprecated method here keeps the same request type as its Async replacement. Only the
     * way the response is delivered differs.
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    suspend fun create(request: CreateTransactionRequest, onResult: (CreateTransactionResponse?) -> Unit)

    suspend fun createAsync(request: CreateTransactionRequest): Result<CreateTransactionResponse>

    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    suspend fun update(request: UpdateTransactionRequest, onResult: (UpdateTransactionResponse?) -> Unit)

    suspend fun updateAsync(request: UpdateTransactionRequest): Result<UpdateTransactionResponse>

    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    suspend fun delete(request: DeleteTransactionRequest, onResult: (DeleteTransactionResponse?) -> Unit)

    suspend fun deleteAsync(request: DeleteTransactionRequest): Result<DeleteTransactionResponse>

    // ==============================
    // PROCESS PAYMENT
    // ==============================

    @Deprecated("Use processPaymentAsync", ReplaceWith("processPaymentAsync(request)"))
    suspend fun processPayment(request: ProcessPaymentRequest, onResult: (ProcessPaymentResponse?) -> Unit)

    /**
     * Payment and refund each have their own request and response types, unlike the filtered
     * lookups below.
     */
    suspend fun processPaymentAsync(request: ProcessPaymentRequest): Result<ProcessPaymentResponse>

    // ==============================
    // PROCESS REFUND
    // ==============================

    @Deprecated("Use processRefundAsync", ReplaceWith("processRefundAsync(request)"))
    suspend fun processRefund(request: ProcessRefundRequest, onResult: (ProcessRefundResponse?) -> Unit)

    suspend fun processRefundAsync(request: ProcessRefundRequest): Result<ProcessRefundResponse>

    // ==============================
    // FILTERING / UTILITY
    // ==============================

    @Deprecated("Use getByUserAsync", ReplaceWith("getByUserAsync(request)"))
    suspend fun getByUser(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit)

    /**
     * The user, wallet, customer and order lookups, plus the paged fetch, all take
     * RetrieveTransactionRequest and return RetrieveTransactionResponse. The method called, not
     * the request type, picks the lookup, so the compiler cannot catch a call to the wrong one.
     */
    suspend fun getByUserAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse>

    @Deprecated("Use getByWalletAsync", ReplaceWith("getByWalletAsync(request)"))
    suspend fun getByWallet(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit)

    suspend fun getByWalletAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse>

    @Deprecated("Use getByCustomerAsync", ReplaceWith("getByCustomerAsync(request)"))
    suspend fun getByCustomer(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit)

    suspend fun getByCustomerAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse>

    @Deprecated("Use getByOrderAsync", ReplaceWith("getByOrderAsync(request)"))
    suspend fun getByOrder(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit)

    suspend fun getByOrderAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse>

    @Deprecated("Use verifyTransactionAsync", ReplaceWith("verifyTransactionAsync(request)"))
    suspend fun verifyTransaction(request: VerifyTransactionRequest, onResult: (VerifyTransactionResponse?) -> Unit)

    /**
     * Verification has its own request and response pair and takes no callback in this form.
     */
    suspend fun verifyTransactionAsync(request: VerifyTransactionRequest): Result<VerifyTransactionResponse>

    @Deprecated("Use exportTransactionsAsync", ReplaceWith("exportTransactionsAsync(request)"))
    suspend fun exportTransactions(request: ExportTransactionsRequest, onResult: (ExportTransactionsResponse?) -> Unit)

    /**
     * A successful Result can still hold an ExportTransactionsResponse whose payload is null and
     * whose status and message are empty strings, because those are the class defaults.
     */
    suspend fun exportTransactionsAsync(request: ExportTransactionsRequest): Result<ExportTransactionsResponse>

    // ==============================
    // PAGINATION
    // ==============================

    @Deprecated("Use fetchPaginatedAsync", ReplaceWith("fetchPaginatedAsync(request)"))
    suspend fun fetchPaginated(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit)

    /**
     * The paged fetch reuses the retrieve request and response types rather than page-specific
     * ones.
     */
    suspend fun fetchPaginatedAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse>
}
