/*
 * Groups compile-time constants for device operations: one API path plus create, retrieve, update
 * and delete event names.
 */
package com.seldaro.core.feature.device.event

internal class DeviceEvent private constructor() {
    companion object {
        const val api = "/api/device/"
        const val create = "CREATE_DEVICE"
        const val retrieve = "RETRIEVE_DEVICE"
        const val update = "UPDATE_DEVICE"
        const val delete = "DELETE_DEVICE"
    }
}
