/*
 * Declares the network contract for creating, updating, deleting and retrieving product
 * categories. Each of the four operations is a suspend function that takes a typed request and
 * reports its outcome through a callback rather than a return value, so callers must handle the
 * result inside onResult. The callback always receives a nullable response, so every caller has to
 * handle null.
 */
package com.seldaro.commerce.feature.inventory.productCategory.network

import com.seldaro.core.feature.productCategory.network.CreateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.CreateProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

interface IProductCategoryNetwork {
    /**
     * The response arrives only through onResult; the signature declares no error type, so a null
     * response is what callers get to handle.
     */
    suspend fun create(
        request: CreateProductCategoryRequest,
        onResult: (CreateProductCategoryResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateProductCategoryRequest,
        onResult: (UpdateProductCategoryResponse?) -> Unit
    )

    suspend fun delete(
        request: DeleteProductCategoryRequest,
        onResult: (DeleteProductCategoryResponse?) -> Unit
    )

    /**
     * Like the other three operations, retrieve takes a non-null request, unlike the price
     * contract where every request is nullable.
     */
    suspend fun retrieve(
        request: RetrieveProductCategoryRequest,
        onResult: (RetrieveProductCategoryResponse?) -> Unit
    )
}
