/*
 * Declares the module-internal contract for brand retrieve, create, update and delete calls. Each
 * call pairs a request type with its response type and suspends while it runs. It hands its result
 * to a callback instead of returning it, so callers read the outcome inside onResult.
 */
package com.seldaro.commerce.feature.inventory.brand.network

import com.seldaro.core.feature.inventory.brand.network.CreateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.CreateBrandResponse
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandRequest
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandResponse
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandResponse
import com.seldaro.core.feature.inventory.network.DeleteBrandRequest
import com.seldaro.core.feature.inventory.network.DeleteBrandResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

internal interface IBrandNetwork {
    /**
     * The response parameter is nullable, so an implementation may call onResult with null, and
     * callers must handle that case.
     */
    suspend fun retrieve(
        request: RetrieveBrandRequest,
        onResult: (RetrieveBrandResponse?) -> Unit
    )
    suspend fun create(
        request: CreateBrandRequest,
        onResult: (CreateBrandResponse?) -> Unit
    )
    suspend fun update(
        request: UpdateBrandRequest,
        onResult: (UpdateBrandResponse?) -> Unit
    )
    /**
     * The delete request and response types come from a different core package than the other
     * three operations.
     */
    suspend fun delete(
        request: DeleteBrandRequest,
        onResult: (DeleteBrandResponse?) -> Unit
    )
}
