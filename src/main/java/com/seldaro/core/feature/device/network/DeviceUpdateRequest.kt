/*
 * Holds a device's identity, platform, location and push-token details as a kotlinx-serializable
 * record, with every field defaulted so an instance can be built from only the known values.
 */
package com.seldaro.core.feature.device.network

import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated on each construction, so uniqueDeviceId gets the current epoch
 * milliseconds and createdAt and updatedAt get the current ISO time unless passed in; _id is
 * serialized under the key "id".
 */
@Serializable
data class DeviceUpdateRequest(
    val uniqueDeviceId: Long = Clock.System.now().toEpochMilliseconds(),
    @SerialName("id")
    val _id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val appType: String = "",
    val deviceId: String = "",
    val platform: String = "",
    val operatingSystem: String = "",
    val operatingSystemVersion: String = "",
    val country: String = "",
    val location:LocationCoordinate = LocationCoordinate(),
    val bundleId: String = "",
    val brand: String = "",
    val model: String = "",
    val fcmToken: String = "",
    val isDeleted: Int = 0,
    val lastSeen: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO(),
)
