/*
 * Plain serializable holder of eight string fields and one boolean flag, with no behavior of its
 * own.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input that lacks a field to an
 * empty string or false.
 */
@Serializable
data class InitiateGiftResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val giftId: String = "",
    val gateway: String = "",
    val gatewayOrderId: String = "",
    val checkoutUrl: String = "",
    val isDummy: Boolean = false,
    val giftStatus: String = ""
)
