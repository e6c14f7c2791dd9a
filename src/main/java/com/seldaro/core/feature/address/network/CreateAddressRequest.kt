/*
 * Holds the serializable body of a request that creates an address; every property has a default,
 * so callers set only the values they have, and both timestamps call getCurrentDateTimeInISO each
 * time an instance is built.
 */
package com.seldaro.core.feature.address.network

import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Properties left at their defaults are left out of kotlinx JSON output unless the Json instance
 * enables encodeDefaults.
 */
@Serializable
data class CreateAddressRequest(
    val userId: String = "",
    val businessId: String = "",
    val featureObjectId: String = "",
    val name: String = "",
    val zipCode: Long = 0,
    val country: String = "IN",
    val state: String = "",
    val city: String = "",
    val area: String = "",
    val landMark: String = "",
    val house: String = "",
    val flatNumber: String = "",
    val floor: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val type: String = "",
    val location: LocationCoordinate = LocationCoordinate(),
    val isPrimary: Int = 0,
    val isDeleted: Int = 0,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
