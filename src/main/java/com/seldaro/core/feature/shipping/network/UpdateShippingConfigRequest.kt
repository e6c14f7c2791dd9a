package com.seldaro.core.feature.shipping.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.shipping.model.DeliveryZone
import com.seldaro.core.feature.shipping.model.ShippingMethod
import com.seldaro.core.feature.shipping.model.ShippingZone
import kotlinx.serialization.Serializable

/** Update shipping configuration request. */
@Serializable
data class UpdateShippingConfigRequest(
    val id: String = "",

    val deliveryEnabled: Boolean? = null,
    val pickupEnabled: Boolean? = null,
    @Serializable(with = MoneySerializer::class)
    val freeDeliveryThreshold: Money? = null,
    @Serializable(with = MoneySerializer::class)
    val deliveryFee: Money? = null,
    val deliveryRadiusKm: Double? = null,
    val estimatedDeliveryMinutes: Int? = null,
    val deliveryZones: List<DeliveryZone>? = null,
    val shippingMethods: List<ShippingMethod>? = null,

    val businessId: String? = null,
    val storeId: String? = null,
    val shippingMethod: String? = null,
    val flatRate: Double? = null,
    val freeShippingMinimum: Double? = null,
    val weightUnit: String? = null,
    val ratePerUnit: Double? = null,
    val zones: List<ShippingZone>? = null,
    val estimatedDaysMin: Int? = null,
    val estimatedDaysMax: Int? = null,
    val currency: String? = null,
    val isEnabled: Boolean? = null
)
