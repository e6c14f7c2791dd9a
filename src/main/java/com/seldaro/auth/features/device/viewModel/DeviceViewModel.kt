/*
 * Wraps a device network service around a device repository: each request is built from a Device
 * or the signed-in user and sent on the view model's scope. Successful payloads are emitted into
 * repository flows in a newly launched coroutine, and the exposed StateFlows read those flows.
 * retrieve first emits devices stored for the user, then fetches from the network, emitting and
 * storing the non-null results. Completion callbacks run after emitting on success and directly on
 * failure.
 */
package com.seldaro.auth.features.device.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.auth.features.device.network.DeviceNetwork
import com.seldaro.auth.features.device.repository.DeviceRepository
import com.seldaro.core.app.AppConfig
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.feature.device.network.DeviceCreateRequest
import com.seldaro.core.feature.device.network.DeviceDeleteRequest
import com.seldaro.core.feature.device.network.DeviceRetrieveRequest
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.device.DeviceDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DeviceViewModel(
    private val network: DeviceNetwork = DeviceNetwork.shared()
) : AppViewModel() {

    /**
     * Taken from DeviceHandler.shared() rather than passed in like network, so a test can replace
     * the network but not the repository.
     */
    val repository: DeviceRepository = DeviceHandler.shared().repository

    /**
     * The getter reads the repository on every access instead of caching the flow.
     */
    val allData: StateFlow<List<Device>>
        get() = repository.allBanners

    val currentDevice: StateFlow<Device>
        get() = repository.currentDevice

    fun find(id: String): String {
        // Returns the userId of the first device whose id matches, or an empty string when none
        // does. For example, id "a" over devices [a→u1, b→u2] gives "u1".
        return allData.value.find { it?.id == id }?.userId ?: ""
    }

    /**
     * On a non-null payload, emits it to the repository before calling function with it. A null
     * response or payload calls function(null) with no emit.
     */
    private fun create(device: Device, function: (Device?) -> Unit = {}) {
        val request = DeviceCreateRequest(
            userId = device.userId, businessId = device.businessId,
            fcmToken = device.fcmToken, appType = device.appType, platform = device.platform,
            operatingSystem = device.operatingSystem)
        scope.launch {
            network.create(request) {
                val payload = it?.payload
                if (payload != null) {
                    scope.launch {
                        repository.emitSelectedBannerMediaFile(payload)
                        function(payload)
                    }
                } else function(null)
            }
        }
    }

    fun retrieve(completion: () -> Unit = {}) {
        loadFromStorage()
        // With an empty business id, only stored devices are loaded, and completion still runs so
        // callers are not left waiting.
        if (AppConfig.shared().businessId.isEmpty()) { completion(); return }
        val request = DeviceRetrieveRequest(userId = AuthHandler.shared().userId)
        scope.launch {
            network.retrieve(request) { response ->
                val payload = response?.payload
                // Null and empty payloads take the same logging path and leave the flow as loaded
                // from storage.
                if (!payload.isNullOrEmpty()) {
                    scope.launch {
                        repository.emitAllBanners(payload.filterNotNull())
                        // Null entries are dropped before emitting and storing.
                        DeviceDatabaseTable().insert(payload.filterNotNull())
                        // Called only after the insert, so by then the fetched devices have been
                        // both emitted and stored.
                        completion()
                    }
                } else {
                    SeldaroLogger.e("DeviceViewModel", "retrieve: null or empty payload for userId=${request.userId}")
                    completion()
                }
            }
        }
    }

    private fun loadFromStorage() {
        DeviceDatabaseTable()
            .retrieveForUser(AuthHandler.shared().userId) { data ->
                scope.launch { repository.emitAllBanners(data) }
            }
    }

    fun updateFcmToken(token: String) {
        // Snapshot of the current device. The request keeps its id and other fields, swaps in the
        // new token and uses the signed-in userId instead of the device's own.
        val currentDevice = currentDevice.value
        val request = DeviceUpdateRequest(
            _id = currentDevice.id,
            userId = AuthHandler.shared().userId,
            businessId = currentDevice.businessId,
            fcmToken = token,
            appType = currentDevice.appType,
            platform = currentDevice.platform,
            operatingSystem = currentDevice.operatingSystem
        )
        scope.launch {
            network.update(request) { response ->
                response?.payload?.let { device ->
                    scope.launch {
                        // The current device is replaced only on success. A failure is just
                        // logged, with no retry.
                        repository.emitCurrentDevice(device)
                    }
                    SeldaroLogger.d("DeviceViewModel", "FCM token updated successfully")
                } ?: SeldaroLogger.e("DeviceViewModel", "Failed to update FCM token")
            }
        }
    }


    /**
     * Same flow as create, but the request carries the device's id so the existing record is
     * targeted.
     */
    private fun update(device: Device, function: (Device?) -> Unit = {}) {
        val request = DeviceUpdateRequest(_id = device.id, userId = device.userId, businessId = device.businessId, fcmToken = device.fcmToken, appType = device.appType, platform = device.platform, operatingSystem = device.operatingSystem)
        scope.launch {
            network.update(request) {
                val payload = it?.payload
                if (payload != null) {
                    scope.launch {
                        repository.emitSelectedBannerMediaFile(payload)
                        function(payload)
                    }
                } else function(null)
            }
        }
    }

    private fun delete(id: String, function: (Device?) -> Unit = {}) {
        val request = DeviceDeleteRequest(userId = AuthHandler.shared().userId, businessId = (AppConfig.shared().businessId ?: ""), deviceId = id)
        // The payload goes straight to function without touching the repository; it is null when
        // the response is null.
        scope.launch { network.delete(request) { function(it?.payload) } }
    }
}
