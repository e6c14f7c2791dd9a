/*
 * Holds one store's shipping settings as an immutable serializable value: delivery and pickup
 * switches, a Money fee and free-delivery threshold, plain-number flat and per-unit rates, zone
 * and method lists, and delivery-time estimates.
 */
package com.seldaro.core.feature.shipping.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key; the
 * two Money fields are encoded and decoded by MoneySerializer.
 */
@Serializable
data class ShippingConfig(
    val businessId: String = "",
    val storeId: String = "",
    val deliveryEnabled: Boolean = false,
    val pickupEnabled: Boolean = true,
    @Serializable(with = MoneySerializer::class)
    val freeDeliveryThreshold: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val deliveryFee: Money = Money.ZERO,
    val deliveryRadiusKm: Double = 10.0,
    val estimatedDeliveryMinutes: Int = 45,
    val deliveryZones: List<DeliveryZone> = emptyList(),
    val shippingMethods: List<ShippingMethod> = emptyList(),
    val shippingMethod: String = "",
    val flatRate: Double = 0.0,
    val freeShippingMinimum: Double = 0.0,
    val weightUnit: String = "kg",
    val ratePerUnit: Double = 0.0,
    val zones: List<ShippingZone> = emptyList(),
    val estimatedDaysMin: Int = 1,
    val estimatedDaysMax: Int = 7,
    val currency: String = "INR",
    val isEnabled: Boolean = true,
) : BaseDataClass()
