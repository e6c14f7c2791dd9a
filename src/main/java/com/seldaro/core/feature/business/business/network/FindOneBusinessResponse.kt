/*
 * Reply envelope for fetching one business; its defaults let missing fields decode as a zero
 * status, an empty message and a null payload.
 */
package com.seldaro.core.feature.business.business.network

import com.seldaro.core.feature.business.business.model.Business
import kotlinx.serialization.Serializable

@Serializable
data class FindOneBusinessResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: Business? = null
)
