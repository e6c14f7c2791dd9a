/*
 * Declares the create, retrieve, update and delete calls for inventory records, each a suspend
 * function whose result arrives through its callback.
 */
package com.seldaro.commerce.feature.inventory.network.inventory

import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryResponse

/**
 * Public, so code outside this module can implement or call it, in contrast with the internal
 * discount interface.
 */
interface IInventoryNetwork {
    /**
     * A caller sees the outcome only inside onResult, whose nullable argument it has to check
     * first.
     */
    suspend fun create(request: CreateInventoryRequest, onResult: (response: CreateInventoryResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveInventoryRequest, onResult: (response: RetrieveInventoryResponse?) -> Unit)
    suspend fun update(request: UpdateInventoryRequest, onResult: (response: UpdateInventoryResponse?) -> Unit)
    suspend fun delete(request: DeleteInventoryRequest, onResult: (response: DeleteInventoryResponse?) -> Unit)
}
