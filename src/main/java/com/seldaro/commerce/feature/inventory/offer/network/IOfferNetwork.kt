package com.seldaro.commerce.feature.inventory.offer.network

import com.seldaro.core.feature.inventory.offer.network.CreateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.CreateOfferResponse
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferRequest
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferResponse
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferRequest
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferResponse
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferResponse

/**
 * Each operation reports its outcome through onResult instead of a return value, so callers must
 * read the response inside the callback.
 */
interface IOfferNetwork {
    suspend fun create(request: CreateOfferRequest, onResult: (createOfferResponse: CreateOfferResponse) -> Unit)
    suspend fun update(request: UpdateOfferRequest, onResult: (updateOfferResponse: UpdateOfferResponse) -> Unit)
    suspend fun retrieve(request: RetrieveOfferRequest, onResult: (retrieveOfferResponse: RetrieveOfferResponse) -> Unit)
    suspend fun delete(request: DeleteOfferRequest, onResult: (deleteOfferResponse: DeleteOfferResponse) -> Unit)
}
