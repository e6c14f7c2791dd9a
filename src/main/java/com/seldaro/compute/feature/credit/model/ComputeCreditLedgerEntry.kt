/*
 * Describes one serializable compute credit ledger movement, with its amount and the balance that
 * results.
 */
package com.seldaro.compute.feature.credit.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, and entryType stores a ComputeCreditLedgerEntryType name as plain
 * text, defaulting to USE.
 */
@Serializable
data class ComputeCreditLedgerEntry(
    val entryId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val entryType: String = ComputeCreditLedgerEntryType.USE.name,
    val amount: Long = 0L,
    val balanceAfter: Long = 0L,
    val relatedJobId: String = "",
    val description: String = "",
    val isDeleted: Int = 0
) : BaseDataClass()
