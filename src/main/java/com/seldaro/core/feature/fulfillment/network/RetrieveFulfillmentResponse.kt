/*
 * Serializable response wrapper; a missing payload decodes to null, which callers must handle
 * separately from an empty list.
 */
package com.seldaro.core.feature.fulfillment.network

import com.seldaro.core.feature.fulfillment.model.Fulfillment
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveFulfillmentResponse(
    val payload: List<Fulfillment>? = null
)
