/*
 * Describes a hotel room as a serializable record, with the id stored under the "_id" key and the
 * nightly price encoded through MoneySerializer. Every field has a default, so a decoded room that
 * lacks keys still builds.
 */
package com.seldaro.core.feature.hotel.room.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * createdAt and updatedAt each read the system clock separately when not supplied, so the two can
 * differ by one second.
 */
@Serializable
data class Room(
    @SerialName("_id") val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val roomNumber: String = "",
    val roomType: String = "",
    val floor: Int = 0,
    val capacity: Int = 1,
    @Serializable(with = MoneySerializer::class) val pricePerNight: Money = Money.ZERO,
    val status: String = "AVAILABLE",
    val amenities: List<String> = emptyList(),
    val description: String = "",
    val createdAt: Long = Clock.System.now().epochSeconds,
    val updatedAt: Long = Clock.System.now().epochSeconds,
    val isDeleted: Int = 0
)
