package com.seldaro.core.feature.transaction.network

import com.seldaro.core.network.rest.BaseNetwork

// The async lookups (by wallet, user, customer and order) each forward their request
// to the shared transaction read with a fixed method name and the "/search" route.
class TransactionNetwork : BaseNetwork(), ITransactionNetwork {

    /**
     * All four lookups pass the same route and the same request type, so the method-name string is
     * the only argument that tells these calls apart.
     */
    override suspend fun getByWalletAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> =
        readTransactions("getByWallet", "/search", request)

    override suspend fun getByUserAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> =
        readTransactions("getByUser", "/search", request)

    override suspend fun getByCustomerAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> =
        readTransactions("getByCustomer", "/search", request)

    override suspend fun getByOrderAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> =
        readTransactions("getByOrder", "/search", request)
}
