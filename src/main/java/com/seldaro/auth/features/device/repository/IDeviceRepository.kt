/*
 * Read-only contract for the device state streams. Each one is a StateFlow, so a new collector at
 * once receives the latest value.
 */
package com.seldaro.auth.features.device.repository

import com.seldaro.core.feature.device.model.Device
import kotlinx.coroutines.flow.StateFlow

interface IDeviceRepository {
    val allBanners: StateFlow<List<Device>>
    val currentDevice: StateFlow<Device>
    val selectedBanner: StateFlow<Device>
    val selectedBannerMediaFile: StateFlow<Device>
    val mediaFiles: StateFlow<List<Device>>
}
