package com.seldaro.core.feature.stock.network

import com.seldaro.core.feature.stock.model.StockMovement

interface IStockMovementNetwork {

    @Deprecated(
        message = "Callback idiom: use createAsync, whose failure is a typed ApiError instead of null.",
        replaceWith = ReplaceWith("createAsync(request)")
    )
    /**
     * A null response signals failure; the callback never receives error details.
     */
    suspend fun create(request: CreateStockMovementRequest, onResult: (StockMovementResponse?) -> Unit)

    /**
     * Creates a stock movement and returns it wrapped in a [Result].
     */
    suspend fun createAsync(request: CreateStockMovementRequest): Result<StockMovement>

    @Deprecated(
        message = "Callback idiom: use retrieveAsync; this one reports a failed load as an empty ledger.",
        replaceWith = ReplaceWith("retrieveAsync(request)")
    )
    /**
     * An empty list here may mean the load failed, so callers cannot tell an empty ledger from an
     * error.
     */
    suspend fun retrieve(request: RetrieveStockMovementRequest, onResult: (List<StockMovement>) -> Unit)

    /**
     * Retrieves the stock movements matching [request], wrapped in a [Result].
     */
    suspend fun retrieveAsync(request: RetrieveStockMovementRequest): Result<List<StockMovement>>

}
