/*
 * Declares the network contract for creating, deleting, updating and retrieving product
 * sub-categories. Each operation is a suspend function that takes a typed request and hands back
 * its typed response through a callback, not a return value. The callback's argument is nullable,
 * so callers must handle a null response.
 */
package com.seldaro.commerce.feature.inventory.productSubCategory.network

import com.seldaro.core.feature.inventory.network.DeleteSubCategoryRequest
import com.seldaro.core.feature.inventory.network.DeleteSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

interface IProductSubCategoryNetwork{

    suspend fun create(
        request: CreateProductSubCategoryRequest,
        onResult: (CreateProductSubCategoryResponse?) -> Unit
    )

    /**
     * Delete takes its request and response types from the inventory network package, while the
     * other three operations use the sub-category package.
     */
    suspend fun delete(
        request: DeleteSubCategoryRequest,
        onResult: (DeleteSubCategoryResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateProductSubCategoryRequest,
        onResult: (UpdateProductSubCategoryResponse?) -> Unit
    )

    /**
     * Retrieve uses the same callback pattern, so a caller that wants the result as a value must
     * capture it inside onResult.
     */
    suspend fun retrieve(
        request: RetrieveProductSubCategoryRequest,
        onResult: (RetrieveProductSubCategoryResponse?) -> Unit
    )

}
