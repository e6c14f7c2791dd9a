/*
 * Address is a serializable postal address with empty defaults, country "IN" and a default
 * coordinate. usingPin returns a copy whose state, city, area, zip and coordinates come from a
 * PinCode, keeping the current zip or location when parsing fails, and passes that copy to
 * preserveBase with the original.
 */
package com.seldaro.core.feature.address.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.address.network.PinCode
import com.seldaro.core.log.SeldaroLogger
import kotlinx.serialization.Serializable

@Serializable
data class Address(
    val userId: String = "",
    val featureObjectId: String = "",
    val name: String = "",
    val zipCode: Long = 0L,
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
) : BaseDataClass() {
    fun usingPin(pinCode: PinCode): Address {
        // Parse zipCode
        val parsedZip = pinCode.pinCode.toLongOrNull()
        // e.g. "560001" gives 560001; "56A001" logs an error and keeps the current zipCode.
        val zip = if (parsedZip != null) {
            parsedZip
        } else {
            SeldaroLogger.e("Address", "usingPin: failed to parse pinCode '${pinCode.pinCode}' as Long; keeping zipCode=$zipCode")
            zipCode
        }

        // Parse coordinates
        val coords: LocationCoordinate = try {
            val lat = pinCode.latitude
            val lon = pinCode.longitude
            // Both strings must be non-empty, so one missing value keeps the old location.
            if (!lat.isNullOrEmpty() && !lon.isNullOrEmpty()) {
                // Longitude comes first in the fourth argument: lat "12.9", lon "77.6" gives
                // "77.6,12.9".
                LocationCoordinate(
                    lat.toDouble(),
                    lon.toDouble(),
                    "Point",
                    "${pinCode.longitude},${pinCode.latitude}"
                )
            } else {
                this.location
            }
        } catch (e: Exception) {
            SeldaroLogger.w("Address", "usingPin: failed to parse coordinates lat='${pinCode.latitude}' lon='${pinCode.longitude}': ${e.message}")
            this.location
        }

        // copy leaves every other field, such as userId and isPrimary, unchanged.
        return this.copy(
            zipCode = zip,
            state = pinCode.state,
            city = pinCode.city,
            area = pinCode.area,
            location = coords
        ).preserveBase(this)
    }
}
