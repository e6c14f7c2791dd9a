/*
 * Serializable set of kinds that a ledger entry's entryType text can name.
 */
package com.seldaro.compute.feature.credit.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeCreditLedgerEntryType {
    GRANT,
    USE,
    TOPUP,
    REFUND,
    EXPIRE
}
