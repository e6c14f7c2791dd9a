package com.seldaro.printing.transport

internal fun parseWebBtUri(uri: String): ParsedWebBtUri? {
    val rest = uri.removePrefix("web-bt://").takeIf { it != uri } ?: return null
    val parts = rest.split(":", limit = 2)
    if (parts.size < 2) return null
    return ParsedWebBtUri(nameOrId = parts[1], serviceUuid = parts[0])
}

internal fun parseWebUsbUri(uri: String): ParsedWebUsbUri? {
    val rest = uri.removePrefix("web-usb://").takeIf { it != uri } ?: return null
    val parts = rest.split(":")
    if (parts.size < 2) return null
    // The IDs are read as hex, so 1a2b:3c4d gives 6699 and 15437, and any segments after the
    // second are ignored.
    val vendorId = parts[0].toIntOrNull(16) ?: return null
    val productId = parts[1].toIntOrNull(16) ?: return null
    return ParsedWebUsbUri(vendorId = vendorId, productId = productId)
}
