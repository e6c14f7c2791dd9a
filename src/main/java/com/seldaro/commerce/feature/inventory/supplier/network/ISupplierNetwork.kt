/*
 * Defines the suspend contract for supplier calls: create, update, delete and retrieve each take
 * their own typed request and deliver the outcome through an onResult callback instead of a return
 * value, so the caller's follow-up work runs inside that callback.
 */
package com.seldaro.commerce.feature.inventory.supplier.network

import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

/**
 * Every onResult accepts a nullable response, so an implementation may invoke it with null and
 * each caller has to handle that case before reading fields.
 */
interface ISupplierNetwork {
    suspend fun create(request: CreateSupplierRequest, onResult: (CreateSupplierResponse?) -> Unit)
    suspend fun update(request: UpdateSupplierRequest, onResult: (UpdateSupplierResponse?) -> Unit)
    suspend fun delete(request: DeleteSupplierRequest, onResult: (DeleteSupplierResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveSupplierRequest, onResult: (RetrieveSupplierResponse?) -> Unit)
}
