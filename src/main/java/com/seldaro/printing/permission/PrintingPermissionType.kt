/*
 * Transports and permission groups that PrintingPermissions checks or requests.
 */
package com.seldaro.printing.permission

public enum class PrintingPermissionType {
    BluetoothScan,
    BluetoothConnect,
    BluetoothLegacy,
    Usb,
    LocalNetwork,
}
