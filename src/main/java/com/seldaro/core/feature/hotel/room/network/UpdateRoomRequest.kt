/*
 * Serializable request body that names a room by id and carries its number, type, floor, capacity,
 * nightly price, amenities and description.
 */
package com.seldaro.core.feature.hotel.room.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Only id is required; the other fields default to empty, null or Money.ZERO, and MoneySerializer
 * encodes the price.
 */
@Serializable
data class UpdateRoomRequest(
    val id: String,
    val roomNumber: String = "",
    val roomType: String = "",
    val floor: Int? = null,
    val capacity: Int? = null,
    @Serializable(with = MoneySerializer::class)
    val pricePerNight: Money = Money.ZERO,
    val amenities: List<String> = emptyList(),
    val description: String = "",
)
