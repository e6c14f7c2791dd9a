/*
 * Serializable payload describing one device for a create call, with every field defaulted so
 * callers fill in only what they know.
 */
package com.seldaro.core.feature.device.network

import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property _id is written under the JSON key "id". When not given, uniqueDeviceId takes the
 * current epoch milliseconds, so two requests built in the same millisecond share it. createdAt
 * and updatedAt each call the time helper separately and may differ slightly.
 */
@Serializable
data class DeviceCreateRequest(
    val uniqueDeviceId: Long = Clock.System.now().toEpochMilliseconds(),
    @SerialName("id") val _id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val appType: String = "",
    val deviceId: String = "",
    val platform: String = "",
    val operatingSystem: String = "",
    val operatingSystemVersion: String = "",
    val country: String = "",
    val location: LocationCoordinate = LocationCoordinate(),
    val bundleId: String = "",
    val brand: String = "",
    val model: String = "",
    val fcmToken: String = "",
    val isDeleted: Int = 0,
    val lastSeen: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
