/*
 * Declares the product network contract in two styles: suspend functions that pass a response to
 * an onResult callback, and Async suspend functions that return a Kotlin Result. Both styles cover
 * update, delete, paginated fetch, retrieve and blacklist. Create has only the callback form. The
 * callback forms type their responses as nullable, so every caller must handle a null response.
 */
package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistResponse
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.CreateProductResponse
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.DeleteProductResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.feature.product.network.UpdateProductResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

/**
 * Product Network Interface
 *
 * Defines network operations for product management,
 * including creation, updates, deletion, and blacklist functionality.
 */
interface IProductNetwork {
    /**
     * The request itself is nullable, so implementations must accept a null request as well as
     * return a null response.
     */
    suspend fun create(request: CreateProductRequest?, onResult: (CreateProductResponse?) -> Unit)

    suspend fun update(
        request: UpdateProductRequest,
        onResult: (UpdateProductResponse?) -> Unit,
    )

    suspend fun delete(
        request: DeleteProductRequest,
        onResult: (DeleteProductResponse?) -> Unit,
    )

    /**
     * Shares its request and response types with retrieve. Unlike retrieve, it requires a non-null
     * request.
     */
    suspend fun fetchPaginated(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit
    )

    /**
     * Accepts a null request, while fetchPaginated and retrieveAsync both require one.
     */
    suspend fun retrieve(request: RetrieveProductRequest?, onResult: (RetrieveProductResponse?) -> Unit)

    /**
     * Takes the blacklist module's CreateBlacklistRequest but answers with a product-side
     * CreateBlacklistResponse.
     */
    suspend fun blacklist(request: CreateBlacklistRequest, onResult: (CreateBlacklistResponse?) -> Unit)

    /**
     * A failure travels inside the Result rather than as a null response.
     */
    suspend fun blacklistAsync(request: CreateBlacklistRequest): Result<CreateBlacklistResponse>

    /**
     * Takes a nullable request, while the callback form of delete requires a non-null one.
     */
    suspend fun deleteAsync(request: DeleteProductRequest?): Result<DeleteProductResponse>

    suspend fun fetchPaginatedAsync(request: RetrieveProductRequest): Result<RetrieveProductResponse>

    /**
     * Unlike the other Async methods, a successful Result may still hold null, so callers must
     * check both the Result and its value.
     */
    suspend fun retrieveAsync(request: RetrieveProductRequest): Result<RetrieveProductResponse?>

    suspend fun updateAsync(request: UpdateProductRequest): Result<UpdateProductResponse>
}
