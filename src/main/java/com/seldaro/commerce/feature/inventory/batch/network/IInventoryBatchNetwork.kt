/*
 * Declares the callback-based contract for inventory batch operations. Each operation returns Unit
 * and delivers its outcome to a callback whose argument is nullable, so callers handle both
 * results and null inside the callback rather than through a return value.
 */
package com.seldaro.commerce.feature.inventory.batch.network

import com.seldaro.core.feature.inventory.batch.model.InventoryBatch
import com.seldaro.core.feature.inventory.batch.network.CreateInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.RetrieveInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.UpdateInventoryBatchRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

/**
 * Network layer for inventory batches. Each operation reports its outcome through [onResult].
 */
interface IInventoryBatchNetwork {

    /**
     * Create and update both deliver a single batch, or null, to the callback.
     */
    fun create(request: CreateInventoryBatchRequest, onResult: (InventoryBatch?) -> Unit)

    fun update(request: UpdateInventoryBatchRequest, onResult: (InventoryBatch?) -> Unit)

    /** Invokes [onResult] with the deleted batch on success, or null. */
    fun delete(id: String, businessId: String, onResult: (InventoryBatch?) -> Unit)

    /**
     * Only retrieve delivers a list, and a null list and an empty list reach the caller as
     * distinct outcomes.
     */
    fun retrieve(request: RetrieveInventoryBatchRequest, onResult: (List<InventoryBatch>?) -> Unit)
}
