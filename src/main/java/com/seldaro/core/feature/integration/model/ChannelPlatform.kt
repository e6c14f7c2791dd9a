/*
 * Lists the five sales channels an integration can target, serialized by constant name.
 */
package com.seldaro.core.feature.integration.model

import kotlinx.serialization.Serializable

/**
 * Channel platform types
 */
@Serializable
enum class ChannelPlatform {
    AMAZON,
    FLIPKART,
    MEESHO,
    SHOPIFY,
    WOOCOMMERCE
}
