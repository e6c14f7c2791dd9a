/*
 * Contract for a handler that holds the current device's fields, set one at a time through the
 * setters, and that can load that device, send it to the server and respond to a change of
 * business.
 */
package com.seldaro.auth.features.device.handler

import com.seldaro.core.feature.address.model.LocationCoordinate

interface IDeviceHandler {

    fun loadCurrentDevice()

    fun updateDeviceToServer()

    fun setCurrentDeviceId(value: String)

    fun setCurrentDeviceBrand(value: String)

    fun setCurrentDeviceModel(value: String)

    fun setCurrentDeviceOs(value: String)

    fun setCurrentDeviceOsVersion(value: String)

    fun setCurrentDeviceAppType(value: String)

    fun setCurrentDeviceLocation(value: LocationCoordinate)

    fun setCurrentDeviceCountry(value: String)

    fun setCurrentDevicePlatform(value: String)

    fun setCurrentDeviceBundleId(value: String)

    fun setCurrentDeviceToken(value: String)

    fun onBusinessChanged(businessId: String)
}
