/*
 * Serializable recommended item; every field has a default, so missing keys decode to an empty
 * string or a zero score.
 */
package com.seldaro.core.feature.recommendation.model

import kotlinx.serialization.Serializable

@Serializable
data class RecommendedProduct (
    val productId : String = "",
    val score : Double = 0.0,
    val reason : String = ""
)
