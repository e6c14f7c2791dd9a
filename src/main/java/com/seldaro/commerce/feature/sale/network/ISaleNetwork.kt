package com.seldaro.commerce.feature.sale.network

import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.sale.network.CreateSaleResponse
import com.seldaro.core.feature.sale.network.DeleteSaleRequest
import com.seldaro.core.feature.sale.network.DeleteSaleResponse
import com.seldaro.core.feature.sale.network.RetrieveSaleRequest
import com.seldaro.core.feature.sale.network.RetrieveSaleResponse
import com.seldaro.core.feature.sale.network.UpdateSaleRequest
import com.seldaro.core.feature.sale.network.UpdateSaleResponse

/**
 * Callers get results only through onResult, never as a return value, so any value they need must
 * be captured inside the callback. Each method suspends and must be called from a coroutine.
 */
interface ISaleNetwork {
    /**
     * Expose create method to create a sale via the configured sale feature
     */
    suspend fun create(
        request: CreateSaleRequest,
        onResult: (response: CreateSaleResponse?) -> Unit
    )

    /**
     * Expose retrieve method to fetch a user's sales via the configured sale feature
     */
    suspend fun retrieve(
        request: RetrieveSaleRequest,
        onResult: (response: RetrieveSaleResponse?) -> Unit
    )

    /**
     * Expose update method to update a user's sale via the configured sale feature
     */
    suspend fun update(
        request: UpdateSaleRequest,
        onResult: (response: UpdateSaleResponse?) -> Unit
    )

    /**
     * Expose delete method to delete a user's sale via the configured sale feature
     */
    suspend fun delete(
        request: DeleteSaleRequest,
        onResult: (response: DeleteSaleResponse?) -> Unit
    )
}
