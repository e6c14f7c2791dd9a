/*
 * Enumerates voucher states; each constant's code string matches its own name.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
enum class VoucherStatus(val code: String) {
    DRAFT("DRAFT"),
    POSTED("POSTED"),
    CANCELLED("CANCELLED"),
    REVERSED("REVERSED"),
}
