/*
 * Serializable record of one stock-audit session for a business and store: its status, who ran it,
 * start and completion times, item and variance tallies, and a variance value serialized through
 * MoneySerializer. Every field has a default, so a partly filled payload still decodes.
 */
package com.seldaro.core.feature.inventory.audit.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Physical stock-audit session.
 */
@Serializable
data class StockAudit(
    val businessId: String = "",
    val storeId: String = "",
    /** [STATUS_DRAFT] | [STATUS_IN_PROGRESS] | [STATUS_COMPLETED] */
    val status: String = STATUS_DRAFT,
    val conductedBy: String = "",
    val completedAt: String = "",
    val totalItems: Int = 0,
    val totalVariance: Long = 0L,
    val itemsWithVariance: Int = 0,
    val notes: String = "",
    /** Unix-millis when the audit was started; 0 when not set. */
    val startedAt: Long = 0L,
    /** Materialised counts. */
    val itemsCounted: Int = 0,
    val varianceCount: Int = 0,
    @Serializable(with = MoneySerializer::class)
    val totalVarianceValue: Money = Money.ZERO,
) : BaseDataClass() {
    /**
     * Allowed values for status; a new audit starts as STATUS_DRAFT by default.
     */
    companion object {
        const val STATUS_DRAFT: String = "DRAFT"
        const val STATUS_IN_PROGRESS: String = "IN_PROGRESS"
        const val STATUS_COMPLETED: String = "COMPLETED"
    }
}
