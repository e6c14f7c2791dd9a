/*
 * Declares the contract for fetching inventory velocity from the network, where the result is
 * handed to a callback rather than returned.
 */
package com.seldaro.commerce.feature.inventory.velocity.network

import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityRequest
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

internal interface IInventoryVelocityNetwork {
    /**
     * Runs inside a coroutine and reports through onResult; the response type is nullable, so
     * callers must treat null as the absence of a response.
     */
    suspend fun retrieve(
        request: RetrieveInventoryVelocityRequest,
        onResult: (RetrieveInventoryVelocityResponse?) -> Unit
    )
}
