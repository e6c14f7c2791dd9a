package com.seldaro.commerce.feature.inventory.supplier.network

import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierResponse

/**
 * Every call suspends yet hands its response to onResult instead of returning it, so callers must
 * act on the result inside the callback.
 */
interface ISupplierNetwork {
    suspend fun create(request: CreateSupplierRequest, onResult: (CreateSupplierResponse) -> Unit)
    suspend fun update(request: UpdateSupplierRequest, onResult: (UpdateSupplierResponse) -> Unit)
    suspend fun delete(request: DeleteSupplierRequest, onResult: (DeleteSupplierResponse) -> Unit)
    suspend fun retrieve(request: RetrieveSupplierRequest, onResult: (RetrieveSupplierResponse) -> Unit)
}
