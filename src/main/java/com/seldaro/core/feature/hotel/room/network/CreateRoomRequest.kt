package com.seldaro.core.feature.hotel.room.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Body for creating a new room.
 *
 * @property businessId  Business ID
 * @property storeId     Store ID
 * @property roomNumber  Room identifier e.g. "101"
 * @property floor       Floor number
 * @property capacity    Max guests
 * @property pricePerNight Nightly rate
 */
@Serializable
data class CreateRoomRequest(
    val businessId     : String,
    val storeId        : String     = "",
    val roomNumber     : String,
    val roomType       : String     = "",
    val floor          : Int        = 0,
    val capacity       : Int        = 1,
    @Serializable(with = MoneySerializer::class)
    val pricePerNight  : Money      = Money.ZERO,
    val amenities      : List<String> = emptyList(),
    val description    : String     = "",
)
