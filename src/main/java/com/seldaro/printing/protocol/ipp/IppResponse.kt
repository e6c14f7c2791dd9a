package com.seldaro.printing.protocol.ipp

/** Result of an IPP request. */
data class IppResponse(
    val statusCode: Int,
    val requestId: Int,
    val attributes: Map<String, String>,
) {
    /** IPP status codes < 0x0100 indicate success. */
    val isSuccess: Boolean get() = statusCode < 0x0100
}
