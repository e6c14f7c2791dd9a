package com.seldaro.core.feature.transaction.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.network.rest.BaseNetwork

// The deprecated callback-style wrappers delegate to the async functions and pass the
// successful value to the callback, or null on failure.
public class TransactionNetwork : BaseNetwork(), ITransactionNetwork {

  /**
   * The suggested replacement drops the callback, so callers applying it must handle the returned
   * result themselves, including failures.
   */
  @Deprecated(
    message = "Use processPaymentAsync",
    replaceWith = ReplaceWith("processPaymentAsync(request)"),
  )
  /**
   * The callback receives null for every failure, so the error cause is lost and callers cannot
   * tell which error occurred. It is invoked once, after the suspending call finishes, on the
   * caller's coroutine.
   */
  override suspend fun processPayment(request: ProcessPaymentRequest, onResult: (ProcessPaymentResponse?) -> Unit) =
    onResult(processPaymentAsync(request).getOrNull())

  @Deprecated(
    message = "Use processRefundAsync",
    replaceWith = ReplaceWith("processRefundAsync(request)"),
  )
  override suspend fun processRefund(request: ProcessRefundRequest, onResult: (ProcessRefundResponse?) -> Unit) =
    onResult(processRefundAsync(request).getOrNull())

  @Deprecated(
    message = "Use verifyTransactionAsync",
    replaceWith = ReplaceWith("verifyTransactionAsync(request)"),
  )
  override suspend fun verifyTransaction(request: VerifyTransactionRequest, onResult: (VerifyTransactionResponse?) -> Unit) =
    onResult(verifyTransactionAsync(request).getOrNull())

  @Deprecated(
    message = "Use exportTransactionsAsync",
    replaceWith = ReplaceWith("exportTransactionsAsync(request)"),
  )
  override suspend fun exportTransactions(request: ExportTransactionsRequest, onResult: (ExportTransactionsResponse?) -> Unit) =
    onResult(exportTransactionsAsync(request).getOrNull())

  @Deprecated(
    message = "Use fetchPaginatedAsync",
    replaceWith = ReplaceWith("fetchPaginatedAsync(request)"),
  )
  /**
   * Paging state is carried only in the request.
   */
  override suspend fun fetchPaginated(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit) =
    onResult(fetchPaginatedAsync(request).getOrNull())

  companion object {
    // Resolves the shared instance from the root Koin scope.
    public fun shared(): TransactionNetwork = SeldaroKoin.getKoin().get<TransactionNetwork>()
  }
}
