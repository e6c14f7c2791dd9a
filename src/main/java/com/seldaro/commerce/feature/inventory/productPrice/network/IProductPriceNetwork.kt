/*
 * Declares network operations for product prices. Every request is nullable and results are shaped
 * per operation: create and update hand back the single saved price, retrieve a list of prices,
 * and delete only a Boolean.
 */
package com.seldaro.commerce.feature.inventory.productPrice.network

import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.feature.product.network.DeleteProductPriceRequest
import com.seldaro.core.feature.product.network.RetrieveProductPriceRequest
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest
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

/**
 * CRUD operations for [ProductPrice] entities.
 */
interface IProductPriceNetwork {

    suspend fun create(request: CreateProductPriceRequest?, onResult: (ProductPrice?) -> Unit)
    suspend fun update(request: UpdateProductPriceRequest?, onResult: (ProductPrice?) -> Unit)
    /**
     * Delete reports a non-null Boolean, so its outcome is true or false rather than a missing
     * response.
     */
    suspend fun delete(request: DeleteProductPriceRequest?, onResult: (Boolean) -> Unit)
    /**
     * A null list and an empty list are distinct results; ProductPriceViewModel treats null as a
     * failure and an empty list as nothing to merge.
     */
    suspend fun retrieve(request: RetrieveProductPriceRequest?, onResult: (List<ProductPrice>?) -> Unit)
}
