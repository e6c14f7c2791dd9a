package com.seldaro.core.feature.transaction.network

import com.seldaro.core.network.rest.BaseNetwork
import kotlin.ReplaceWith
import kotlin.Result

/**
 * Each deprecated callback method forwards to its Async counterpart, so both styles share one
 * request path and differ only in losing the error detail.
 */
class TransactionNetwork : BaseNetwork(), ITransactionNetwork {
    /**
     * Unlike the other reads, this builds its call here from a method label and the /retrieve
     * route instead of forwarding to another Async method.
     */
    override suspend fun fetchPaginatedAsync(
        request: RetrieveTransactionRequest
    ): Result<RetrieveTransactionResponse> =
        readTransactions(
            method = "fetchPaginated",
            route = "/retrieve",
            request = request
        )

    @Deprecated(
        message = "Use createAsync",
        replaceWith = ReplaceWith("createAsync(request)")
    )
    override suspend fun create(
        request: CreateTransactionRequest,
        onResult: (CreateTransactionResponse?) -> Unit
    ) {
        // The callback gets null on any failure, and the error held in the Result is dropped. The
        // callback runs exactly once, after the request finishes, in the caller's coroutine.
        onResult(createAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use retrieveAsync",
        replaceWith = ReplaceWith("retrieveAsync(request)")
    )
    override suspend fun retrieve(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(retrieveAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use updateAsync",
        replaceWith = ReplaceWith("updateAsync(request)")
    )
    override suspend fun update(
        request: UpdateTransactionRequest,
        onResult: (UpdateTransactionResponse?) -> Unit
    ) {
        onResult(updateAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use deleteAsync",
        replaceWith = ReplaceWith("deleteAsync(request)")
    )
    override suspend fun delete(
        request: DeleteTransactionRequest,
        onResult: (DeleteTransactionResponse?) -> Unit
    ) {
        onResult(deleteAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use getByWalletAsync",
        replaceWith = ReplaceWith("getByWalletAsync(request)")
    )
    /**
     * Same null-on-failure rule as create.
     */
    override suspend fun getByWallet(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(getByWalletAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use getByUserAsync",
        replaceWith = ReplaceWith("getByUserAsync(request)")
    )
    override suspend fun getByUser(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(getByUserAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use getByCustomerAsync",
        replaceWith = ReplaceWith("getByCustomerAsync(request)")
    )
    override suspend fun getByCustomer(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(getByCustomerAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use getByOrderAsync",
        replaceWith = ReplaceWith("getByOrderAsync(request)")
    )
    override suspend fun getByOrder(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(getByOrderAsync(request).getOrNull())
    }

}
