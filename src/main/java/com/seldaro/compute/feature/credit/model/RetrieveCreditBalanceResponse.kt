/*
 * Holds a credit balance reply; every field has a default, so missing fields still deserialize.
 */
package com.seldaro.compute.feature.credit.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCreditBalanceResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeCreditBalance? = null
)
