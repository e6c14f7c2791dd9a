/*
 * Holds an address update as a kotlinx-serializable data class in which every field except userId
 * has a default, so callers pass only what they know.
 */
package com.seldaro.core.feature.address.network

import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Each timestamp default calls getCurrentDateTimeInISO separately when an instance is built, so
 * the two values may differ slightly; zipCode, isPrimary and isDeleted default to null, and
 * country defaults to IN.
 */
@Serializable
data class UpdateAddressRequest(
    val id: String = "",
    val businessId: String = "",
    val userId: String,
    val featureObjectId: String = "",
    val name: String="",
    val zipCode: Long? = null,
    val country: String="IN",
    val state: String="",
    val city: String="",
    val area: String="",
    val landMark: String = "",
    val house: String = "",
    val flatNumber: String = "",
    val floor: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val type: String = "",
    val location: LocationCoordinate = LocationCoordinate(),
    val isPrimary: Int? = null,
    val isDeleted: Int? = null,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
