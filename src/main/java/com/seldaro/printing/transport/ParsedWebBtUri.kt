package com.seldaro.printing.transport

/**
 * Parsed fields from a `webbt://` URI.
 *
 * @property nameOrId    Device name or id.
 * @property serviceUuid Bluetooth service UUID string.
 */
data class ParsedWebBtUri(val nameOrId: String, val serviceUuid: String)
