/*
 * Models one carrier shipping label for a fulfillment and business, with a factory for building
 * new labels.
 */
package com.seldaro.core.feature.shipping.carrier.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so kotlinx.serialization treats all of them as optional when
 * decoding; cost is encoded through MoneySerializer.
 */
@Serializable
data class ShippingLabel(
    val fulfillmentId: String = "",
    val businessId: String = "",
    val carrier: String = "",
    val trackingNumber: String = "",
    val labelUrl: String = "",
    val weight: Double = 0.0,
    val dimensions: String = "",
    @Serializable(with = MoneySerializer::class)
    val cost: Money = Money.ZERO,
    val status: String = STATUS_CREATED
) : BaseDataClass() {

    companion object {
        /**
         * Status is a plain string; these four names are the known values, but nothing here
         * restricts status to them.
         */
        const val STATUS_CREATED = "CREATED"
        const val STATUS_PRINTED = "PRINTED"
        const val STATUS_APPLIED = "APPLIED"
        const val STATUS_VOIDED = "VOIDED"

        /**
         * Has no status parameter, so every label built here starts as STATUS_CREATED.
         */
        fun create(
            fulfillmentId: String,
            businessId: String,
            carrier: String,
            trackingNumber: String,
            labelUrl: String = "",
            weight: Double = 0.0,
            dimensions: String = "",
            cost: Money = Money.ZERO
        ) = ShippingLabel(
            fulfillmentId = fulfillmentId,
            businessId = businessId,
            carrier = carrier,
            trackingNumber = trackingNumber,
            labelUrl = labelUrl,
            weight = weight,
            dimensions = dimensions,
            cost = cost
        )
    }
}
