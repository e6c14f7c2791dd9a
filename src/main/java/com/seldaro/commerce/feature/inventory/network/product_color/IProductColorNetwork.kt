/*
 * Declares the product color calls: create, retrieve, update and delete, each suspending and
 * passing its response, or null, to a callback.
 */
package com.seldaro.commerce.feature.inventory.network.product_color

import com.seldaro.core.feature.inventory.color.network.CreateColorRequest
import com.seldaro.core.feature.inventory.color.network.CreateColorResponse
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorRequest
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorResponse
import com.seldaro.core.feature.inventory.color.network.UpdateColorRequest
import com.seldaro.core.feature.inventory.color.network.UpdateColorResponse
import com.seldaro.core.feature.inventory.network.DeleteColorRequest
import com.seldaro.core.feature.inventory.network.DeleteColorResponse

interface IProductColorNetwork {

    /**
     * Each method pairs one request type with its matching response type, and the caller gets that
     * response only inside onResult.
     */
    suspend fun create(request: CreateColorRequest, onResult: (response: CreateColorResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveProductColorRequest, onResult: (response: RetrieveProductColorResponse?) -> Unit)
    suspend fun update(request: UpdateColorRequest, onResult: (response: UpdateColorResponse?) -> Unit)
    suspend fun delete(request: DeleteColorRequest, onResult: (response: DeleteColorResponse?) -> Unit)

}
