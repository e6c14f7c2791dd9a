/*
 * Describes one device record for kotlinx.serialization; every field has a default, so an instance
 * can be built or decoded from any subset of fields.
 */
package com.seldaro.core.feature.device.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.address.model.LocationCoordinate
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * uniqueDeviceId defaults to the epoch milliseconds at construction, so instances created without
 * an id in the same millisecond get equal ids; isDeleted defaults to 0.
 */
@Serializable
data class Device(
    val uniqueDeviceId: Long = Clock.System.now().toEpochMilliseconds(),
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
    val lastSeen: String = ""
) : BaseDataClass()
