/*
 * Bundles label details (carrier, tracking, weight, dimensions and cost) into one
 * kotlinx-serializable record, encoding cost through MoneySerializer.
 */
package com.seldaro.core.feature.shipping.carrier.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key gives an empty string, 0.0 or
 * Money.ZERO instead of failing.
 */
@Serializable
data class CreateLabelRequest(
    val fulfillmentId: String = "",
    val businessId: String = "",
    val carrier: String = "",
    val trackingNumber: String = "",
    val labelUrl: String = "",
    val weight: Double = 0.0,
    val dimensions: String = "",
    @Serializable(with = MoneySerializer::class)
    val cost: Money = Money.ZERO
)
