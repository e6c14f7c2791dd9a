/*
 * Keeps one current Device in step across three places: the "CurrentDevice" JSON string in
 * UserDefaults, the repository's currentDevice flow, and the server. loadCurrentDevice fills the
 * repository from storage. Each setter copies the repository's value with one field changed,
 * stores it and emits it. The token setter and onBusinessChanged also push the result to the
 * server. updateDeviceToServer reads the stored JSON if present and the in-memory value otherwise,
 * fills in user and app fields, converts the Device into a DeviceUpdateRequest and sends it, all
 * on the one scope this handler creates.
 */
package com.seldaro.auth.features.device.handler

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.network.DeviceNetwork
import com.seldaro.auth.features.device.repository.DeviceRepository
import com.seldaro.auth.features.device.viewModel.DeviceViewModel
import com.seldaro.core.app.AppConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.handler.DomainHandler
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class DeviceHandler : DomainHandler<DeviceViewModel>() {
    /**
     * Resolved from Koin once, at construction; every read of the current device in this class
     * goes through repository.currentDevice.value.
     */
    val repository: DeviceRepository

    init {
        repository = SeldaroKoin.get<DeviceRepository>()
    }

    var onCreateNew: ((Device) -> Unit)? = null

    val jsonDecoder: Json = AppJson.json
    /**
     * Created once per handler; every coroutine launched here runs on it, so the work continues
     * after the calling method returns.
     */
    private val scope = SeldaroScope.create()

    /* ── Singleton ────────────────────────────────────────────────────────── */
    companion object {
        // Callers get the handler through Koin rather than constructing it, so the repository and
        // scope they use are those of the registered instance.
        fun shared(): DeviceHandler = SeldaroKoin.get<DeviceHandler>()
    }

    /* ── Load & Setters ───────────────────────────────────────────────────── */
    fun loadCurrentDevice() {
        val currentDeviceString = UserDefaults.shared().retrieve("CurrentDevice")
        // An empty string means nothing is stored; the repository then keeps whatever value it
        // already holds.
        if (currentDeviceString.isNotEmpty()) {
            scope.launch {
                SeldaroLogger.d("DeviceHandler", "loadCurrentDevice parsing from storage: $currentDeviceString")
                try {
                    val device = jsonDecoder.decodeFromString(Device.serializer(), currentDeviceString)
                    repository.emitCurrentDevice(device)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope is not swallowed by the broad catch
                    // below.
                    throw e
                } catch (e: Exception) {
                    // On a parse failure the repository is left unchanged and nothing is written
                    // back to storage.
                    SeldaroLogger.e("DeviceHandler", "loadCurrentDevice: failed to parse stored device: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Each setter builds on the repository's current value, not on storage, and writes storage
     * and emits synchronously, so the next setter builds on this one's value.
     */
    fun setCurrentDeviceLocation(value: LocationCoordinate?) {
        val base = repository.currentDevice.value
        // A null argument is stored as a default LocationCoordinate(), so the saved device never
        // carries a null location.
        val next = base.copy(location = value ?: LocationCoordinate()).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        // UNDISPATCHED runs the emit on the calling thread up to its first suspension point
        // instead of queuing it, which is what lets the next setter read this value back from the
        // repository.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun setCurrentDeviceId(value: String) {
        val base = repository.currentDevice.value
        // Here id is assigned on the result of copy and preserveBase, not passed as a copy
        // argument like the other setters' fields.
        val next = base.copy().preserveBase(base).apply { id = value }
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun setCurrentDeviceToken(value: String) {
        val base = repository.currentDevice.value
        val next = base.copy(fcmToken = value).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
            // The one-second wait runs before the sync. updateDeviceToServer then reads the JSON
            // stored just above, so it takes the stored-device path with the new token.
            delay(1_000)
            updateDeviceToServer()
        }
    }

    fun setCurrentDeviceCountry(value: String) {
        val base = repository.currentDevice.value
        val next = base.copy(country = value).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun setCurrentDevicePlatform(value: String) {
        val base = repository.currentDevice.value
        val next = base.copy(platform = value).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun setCurrentDeviceOs(value: String) {
        val base = repository.currentDevice.value
        val next = base.copy(operatingSystem = value).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun setCurrentDeviceBundleId(value: String) {
        val base = repository.currentDevice.value
        val next = base.copy(bundleId = value).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun setCurrentDeviceAppType(value: String) {
        val base = repository.currentDevice.value
        val next = base.copy(appType = value).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun setCurrentDeviceBrand(value: String) {
        val base = repository.currentDevice.value
        val next = base.copy(brand = value).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun setCurrentDeviceModel(value: String) {
        val base = repository.currentDevice.value
        val next = base.copy(model = value).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun setCurrentDeviceOsVersion(value: String) {
        val base = repository.currentDevice.value
        val next = base.copy(operatingSystemVersion = value).preserveBase(base)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), next))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(next)
        }
    }

    fun onBusinessChanged(businessId: String) {
        val current = repository.currentDevice.value
        // If the businessId is unchanged, the method returns with no storage write, no emit and no
        // server push. For example, calling it twice with "b1" syncs only once.
        if (current.businessId == businessId) return

        val updated = current.copy(businessId = businessId).preserveBase(current)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), updated))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.emitCurrentDevice(updated)
            // Runs after the store above, so the stored JSON it reads already holds the new
            // businessId.
            updateDeviceToServer() // re-push with new businessId
        }
    }

    /* ── Server Sync ──────────────────────────────────────────────────────── */
    fun updateDeviceToServer() {
        val currentDeviceString = UserDefaults.shared().retrieve("CurrentDevice")
        // Any non-empty stored string selects the stored path, even one that later fails to parse.
        // Only an empty string falls back to the repository's in-memory value.
        val hasStored = currentDeviceString.isNotEmpty()
        if (hasStored) {
            scope.launch {
                syncStoredDeviceToServer(currentDeviceString)
            }
        } else {
            scope.launch {
                syncInMemoryDeviceToServer()
            }
        }
    }

    /**
     * Unlike the in-memory path, this emits the parsed stored device to the repository before
     * syncing. Stored data therefore overwrites the in-memory value.
     */
    private suspend fun syncStoredDeviceToServer(currentDeviceString: String) {
        val device = try {
            jsonDecoder.decodeFromString(Device.serializer(), currentDeviceString)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e("DeviceHandler", "updateDeviceToServer: failed to parse stored device: ${e.message}", e)
            // On a parse failure nothing is emitted and no request is sent.
            return
        }
        repository.emitCurrentDevice(device)

        AuthHandler.shared().checkIfLoggedIn()
        // checkIfLoggedIn is followed by a one-second wait before userId is read below.
        delay(1_000)

        // An empty auth userId keeps the device's own. For example, auth "" with device.userId
        // "u1" sends "u1". appType, platform and operatingSystem are always replaced by AppConfig
        // enum names, whatever the setters stored. The enriched copy is neither stored nor
        // emitted.
        val enriched = device.copy(
            userId = AuthHandler.shared().userId.takeIf { it.isNotEmpty() } ?: device.userId,
            appType = AppConfig.shared().appType.name,
            platform = AppConfig.shared().platformType.name,
            operatingSystem = AppConfig.shared().platform.name,
        ).preserveBase(device)

        val updateReq = try {
            // The request is built by encoding the Device to JSON and decoding that text as a
            // DeviceUpdateRequest. Its fields therefore come from the Device JSON keys that share
            // their names.
            jsonDecoder.decodeFromString(
                DeviceUpdateRequest.serializer(),
                jsonDecoder.encodeToString(Device.serializer(), enriched)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e("DeviceHandler", "updateDeviceToServer: failed to build update request: ${e.message}", e)
            // If the request can't be built, the method logs and returns without a network call.
            return
        }

        val result = DeviceNetwork.shared().updateAsync(updateReq)
        // A failed Result and a response with a null payload both end in the failure log. The
        // device the server returns is only logged, never stored or emitted.
        val response = result.getOrNull()
        val updated: Device? = response?.payload
        if (updated != null) {
            SeldaroLogger.d("DeviceHandler", "Device synced to server: ${updated.id}")
        } else {
            SeldaroLogger.e("DeviceHandler", "Failed to sync device to server")
        }
    }

    /**
     * Reads the repository value without writing storage or emitting. Apart from that, the
     * enrichment, conversion and send match the stored path.
     */
    private suspend fun syncInMemoryDeviceToServer() {
        val device = repository.currentDevice.value
        AuthHandler.shared().checkIfLoggedIn()
        delay(1_000)
        // The same userId fallback and AppConfig overrides as the stored path apply here.
        val enriched = device.copy(
            userId = AuthHandler.shared().userId.takeIf { it.isNotEmpty() } ?: device.userId,
            appType = AppConfig.shared().appType.name,
            platform = AppConfig.shared().platformType.name,
            operatingSystem = AppConfig.shared().platform.name,
        ).preserveBase(device)
        val updateReq = try {
            jsonDecoder.decodeFromString(
                DeviceUpdateRequest.serializer(),
                jsonDecoder.encodeToString(Device.serializer(), enriched)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e("DeviceHandler", "updateDeviceToServer (in-memory path): failed to build update request: ${e.message}", e)
            return
        }
        // As in the stored path, the outcome is only logged; local state is not changed by the
        // server's reply.
        val result = DeviceNetwork.shared().updateAsync(updateReq)
        val response = result.getOrNull()
        val updated: Device? = response?.payload
        if (updated != null) {
            SeldaroLogger.d("DeviceHandler", "Device synced to server: ${updated.id}")
        } else {
            SeldaroLogger.e("DeviceHandler", "Failed to sync device to server")
        }
    }

}
