/*
 * Holds five independent device state streams. Each one is a private MutableStateFlow shown to
 * callers as a read-only StateFlow, with an internal suspend emitter, so only code in this module
 * can publish values while any code can observe them.
 */
package com.seldaro.auth.features.device.repository

import com.seldaro.core.feature.device.model.Device
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DeviceRepository {

    /**
     * The streams start from an empty list or a default Device(), so a collector always gets a
     * value before the first emit.
     */
    private val _allBannersState =
        MutableStateFlow<List<Device>>(mutableListOf())
    private val _currentDeviceState =
        MutableStateFlow(Device())
    private val _selectedBannerState =
        MutableStateFlow(Device())
    private val _selectedBannerMediaFile =
        MutableStateFlow(Device())
    private val _deviceLiveData =
        MutableStateFlow<List<Device>>(mutableListOf())

    val allBanners: StateFlow<List<Device>>
        get() = _allBannersState

    internal suspend fun emitAllBanners(value: List<Device>) {
        _allBannersState.emit(value)
    }

    val currentDevice: StateFlow<Device>
        get() = _currentDeviceState

    internal suspend fun emitCurrentDevice(value: Device) {
        // StateFlow conflates equal values, so emitting a Device equal to the current one gives
        // collectors nothing new.
        _currentDeviceState.emit(value)
    }

    val selectedBanner: StateFlow<Device>
        get() = _selectedBannerState

    internal suspend fun emitSelectedBanner(value: Device) {
        _selectedBannerState.emit(value)
    }

    val selectedBannerMediaFile: StateFlow<Device>
        get() = _selectedBannerMediaFile

    internal suspend fun emitSelectedBannerMediaFile(value: Device) {
        _selectedBannerMediaFile.emit(value)
    }

    /**
     * This stream is backed by _deviceLiveData, not by a field named after media files.
     */
    val mediaFiles: StateFlow<List<Device>>
        get() = _deviceLiveData

    internal suspend fun emitMediaFiles(value: List<Device>) {
        _deviceLiveData.emit(value)
    }
}
