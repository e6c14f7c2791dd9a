/*
 * Serializable response with status, message and event strings, and an optional hedge relationship
 * payload that defaults to null when absent.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.HedgeRelationship
import kotlinx.serialization.Serializable

@Serializable
data class HedgeResponse(val status: String, val message: String, val event: String, val payload: HedgeRelationship? = null)
