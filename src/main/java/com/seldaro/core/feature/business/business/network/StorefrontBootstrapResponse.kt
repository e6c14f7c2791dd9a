/*
 * Models a storefront bootstrap reply for kotlinx.serialization decoding.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to these defaults: empty strings, or zero.
 */
@Serializable
data class StorefrontBootstrapResponse(
    val status: String = "",
    val message: String = "",
    val businessId: String = "",
    val name: String = "",
    val slug: String = "",
    val themeColorHex: String = "",
    val storefrontEnabled: Int = 0
)
