/*
 * Keeps a single, changeable list of BLE printer profiles, seeded with five built-in entries.
 * Callers can extend or override the list and look profiles up by service UUID. Registering first
 * removes every entry with the same service and write UUIDs, then appends the new one, so a
 * replacement moves to the end. Lookup returns the first entry in list order whose service UUID
 * matches, ignoring case.
 */
package com.seldaro.printing.transport

object BleProfileRegistry {
    private val profiles = mutableListOf<BleProfile>()

    init {
        profiles.add(
            BleProfile(
                vendorName = "HPRT TP585",
                serviceUuid = "0000FFE0-0000-1000-8000-00805F9B34FB",
                writeCharacteristicUuid = "0000FFE1-0000-1000-8000-00805F9B34FB",
            ),
        )
        // This entry has the same service and write UUIDs as the one above, so findByServiceUuid
        // returns the earlier entry. Registering a profile with these UUIDs removes both entries.
        profiles.add(
            BleProfile(
                vendorName = "Bixolon BLE",
                serviceUuid = "0000FFE0-0000-1000-8000-00805F9B34FB",
                writeCharacteristicUuid = "0000FFE1-0000-1000-8000-00805F9B34FB",
            ),
        )
        profiles.add(
            BleProfile(
                vendorName = "Star Micronics BLE",
                serviceUuid = "0000B000-0000-1000-8000-00805F9B34FB",
                writeCharacteristicUuid = "0000B001-0000-1000-8000-00805F9B34FB",
                notifyCharacteristicUuid = "0000B002-0000-1000-8000-00805F9B34FB",
            ),
        )
        profiles.add(
            BleProfile(
                vendorName = "Nordic UART (generic)",
                serviceUuid = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                writeCharacteristicUuid = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                notifyCharacteristicUuid = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E",
            ),
        )
        profiles.add(
            BleProfile(
                vendorName = "Generic FFF0",
                serviceUuid = "0000FFF0-0000-1000-8000-00805F9B34FB",
                writeCharacteristicUuid = "0000FFF2-0000-1000-8000-00805F9B34FB",
            ),
        )
    }

    // Replaces any profile with the same service and write characteristic UUIDs (case-insensitive).
    fun register(profile: BleProfile) {
        profiles.removeAll { it.serviceUuid.equals(profile.serviceUuid, true) && it.writeCharacteristicUuid.equals(profile.writeCharacteristicUuid, true) }
        profiles.add(profile)
    }

    /**
     * Returns a copy, so changing it does not change the registry.
     */
    fun all(): List<BleProfile> = profiles.toList()

    fun findByServiceUuid(serviceUuid: String): BleProfile? =
        profiles.firstOrNull { it.serviceUuid.equals(serviceUuid, true) }
}
