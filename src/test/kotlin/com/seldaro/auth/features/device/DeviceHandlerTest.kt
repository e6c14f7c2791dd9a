/*
 * Checks that two device setters called one after the other on the shared DeviceHandler each keep
 * the other's field, both in the JSON stored under "CurrentDevice" and in the repository's
 * currentDevice value. Koin is started inside the test body and stopped in tearDown, so each test
 * gets a container of its own.
 */
package com.seldaro.auth.features.device

import com.seldaro.auth.di.authModule
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.core.di.coreModule
import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.network.AppJson
import com.seldaro.storage.di.storageModule
import com.seldaro.storage.store.UserDefaults
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class DeviceHandlerTest {

    @After
    fun tearDown() {
        // Runs even when an assertion fails, so the next test's startKoin does not meet a context
        // that is still running.
        stopKoin()
    }

    @Test
    fun twoSettersInARowKeepBothFields() {
        startKoin { modules(coreModule, storageModule, authModule) }
        val handler = DeviceHandler.shared()

        handler.setCurrentDeviceCountry("IN")
        handler.setCurrentDeviceBrand("Acme")

        // Decodes the raw stored string with the app's Json, so the check covers what was
        // persisted and not only the in-memory value.
        val stored = AppJson.json.decodeFromString(Device.serializer(), UserDefaults.shared().retrieve("CurrentDevice"))
        assertEquals("IN" to "Acme", stored.country to stored.brand)
        val shown = handler.repository.currentDevice.value
        assertEquals("IN" to "Acme", shown.country to shown.brand)
    }
}
