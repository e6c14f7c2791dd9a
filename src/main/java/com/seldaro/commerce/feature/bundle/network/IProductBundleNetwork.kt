/*
 * Declares suspending create, update, delete and retrieve calls for product bundles, each pairing
 * a request type with its matching response type.
 */
package com.seldaro.commerce.feature.bundle.network

import com.seldaro.core.feature.bundle.network.CreateProductBundleRequest
import com.seldaro.core.feature.bundle.network.CreateProductBundleResponse
import com.seldaro.core.feature.bundle.network.DeleteProductBundleRequest
import com.seldaro.core.feature.bundle.network.DeleteProductBundleResponse
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleRequest
import com.seldaro.core.feature.bundle.network.RetrieveProductBundleResponse
import com.seldaro.core.feature.bundle.network.UpdateProductBundleRequest
import com.seldaro.core.feature.bundle.network.UpdateProductBundleResponse

interface IProductBundleNetwork {
    /**
     * Results arrive through onResult rather than as a return value; the response is nullable, so
     * every callback must handle a null argument.
     */
    suspend fun create(request: CreateProductBundleRequest, onResult: (CreateProductBundleResponse?) -> Unit)
    suspend fun update(request: UpdateProductBundleRequest, onResult: (UpdateProductBundleResponse?) -> Unit)
    suspend fun delete(request: DeleteProductBundleRequest, onResult: (DeleteProductBundleResponse?) -> Unit)
    /**
     * Retrieve follows the same callback shape as the three mutating calls.
     */
    suspend fun retrieve(request: RetrieveProductBundleRequest, onResult: (RetrieveProductBundleResponse?) -> Unit)
}
