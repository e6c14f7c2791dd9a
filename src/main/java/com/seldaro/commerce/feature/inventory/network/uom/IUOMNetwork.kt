/*
 * Declares the UOM calls of the inventory feature, create, retrieve, update and delete, each a
 * suspend function that passes its response, or null, to a callback.
 */
package com.seldaro.commerce.feature.inventory.network.uom

import com.seldaro.core.feature.inventory.network.DeleteUOMRequest
import com.seldaro.core.feature.inventory.network.DeleteUOMResponse
import com.seldaro.core.feature.inventory.uom.network.CreateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.CreateUOMResponse
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMRequest
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMResponse
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

interface IUOMNetwork {
    /**
     * Requests must be non-null, while each callback takes a nullable response that the caller has
     * to check.
     */
    suspend fun create(request: CreateUOMRequest, onResult: (response: CreateUOMResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveUOMRequest, onResult: (response: RetrieveUOMResponse?) -> Unit)
    suspend fun update(request: UpdateUOMRequest, onResult: (response: UpdateUOMResponse?) -> Unit)
    /**
     * Delete takes its request and response types from the shared inventory network package, not
     * the uom package the other three calls use.
     */
    suspend fun delete(
        request: DeleteUOMRequest,
        onResult: (DeleteUOMResponse?) -> Unit
    )
}
