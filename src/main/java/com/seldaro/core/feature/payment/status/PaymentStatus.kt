/*
 * Enumerates payment states; kotlinx.serialization encodes each by its constant name, so renaming
 * one changes its encoded form.
 */
package com.seldaro.core.feature.payment.status

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentStatus {
    CREATED,
    INITIATED,
    IN_PROGRESS,
    AWAITING_CONFIRMATION,
    COMPLETED,
    FAILED,
}
