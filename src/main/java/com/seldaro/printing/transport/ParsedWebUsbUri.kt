package com.seldaro.printing.transport

/**
 * Parsed fields from a `webusb://` URI.
 *
 * @property vendorId  USB vendor ID.
 * @property productId USB product ID.
 */
data class ParsedWebUsbUri(val vendorId: Int, val productId: Int)
