/*
 * Declares the four offer network operations: create, update, retrieve and delete. Each one is a
 * suspend function that takes a request object. It delivers its outcome through a callback instead
 * of a return value. The response type in every callback is nullable, so each callback has to
 * handle a missing response before it reads any fields.
 */
package com.seldaro.commerce.feature.inventory.offer.network

import com.seldaro.core.feature.inventory.offer.network.CreateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.CreateOfferResponse
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferRequest
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferResponse
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferRequest
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferResponse
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

/**
 * The signatures fix only that onResult gets one nullable response. When and on which thread it
 * runs is up to the implementation.
 */
interface IOfferNetwork {
    suspend fun create(request: CreateOfferRequest, onResult: (CreateOfferResponse?) -> Unit)
    suspend fun update(request: UpdateOfferRequest, onResult: (UpdateOfferResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveOfferRequest, onResult: (RetrieveOfferResponse?) -> Unit)
    suspend fun delete(request: DeleteOfferRequest, onResult: (DeleteOfferResponse?) -> Unit)
}
