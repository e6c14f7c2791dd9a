package com.seldaro.core.feature.transaction.network

import com.seldaro.core.network.rest.BaseNetwork

class TransactionNetwork : BaseNetwork(), ITransactionNetwork {

    // Maps a create response to its status.
    private fun createAsyncStatus(it: CreateTransactionResponse): String = it.status

    // Maps a create response to its message; a blank message becomes null.
    private fun createAsyncMessage(it: CreateTransactionResponse): String? = it.message.ifBlank { null }

    /**
     * Delegates to readTransactions with the method name and route as separate literals, so
     * renaming the endpoint means changing both.
     */
    override suspend fun retrieveAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> = readTransactions(
        method = "retrieve",
        route = "/retrieve",
        request = request
    )
}
