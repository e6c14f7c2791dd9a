/*
 * An open link to one printer, known by its device id.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId

interface PrinterConnection {
    val deviceId: DeviceId
    suspend fun close()
}
