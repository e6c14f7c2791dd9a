package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/** Result of e-invoice generation: IRN, acknowledgement and signed QR code. */
@Serializable
data class EinvoiceResponse(
    val voucherId: String = "",
    val irn: String = "",
    val ackNo: String = "",
    val ackDate: String = "",
    val signedQrCode: String = "",
    val status: String = "",
)
