/*
 * Describes a printer's BLE service, write characteristic and optional notify characteristic.
 */
package com.seldaro.printing.transport

data class BleProfile(
    val vendorName: String,
    val serviceUuid: String,
    val writeCharacteristicUuid: String,
    val notifyCharacteristicUuid: String? = null,
    val requiresWriteWithResponse: Boolean = false,
)
