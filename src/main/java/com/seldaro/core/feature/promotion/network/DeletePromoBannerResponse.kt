/*
 * Serializable reply with status and message strings, each left empty when the decoded input omits
 * it.
 */
package com.seldaro.core.feature.promotion.network

import kotlinx.serialization.Serializable

@Serializable
data class DeletePromoBannerResponse(
    val status: String = "",
    val message: String = ""
)
