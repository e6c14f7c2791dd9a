package com.seldaro.core.feature.gathering.feature.gift.network

import kotlinx.serialization.Serializable

/**
 * Request body of the `/templates` call; a null category lists every template.
 */
@Serializable
data class GiftTemplatesRequest(val category: String? = null)
