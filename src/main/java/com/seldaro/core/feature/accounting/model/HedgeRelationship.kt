package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * HedgeRelationship — a designated relationship between a hedged item and a hedging instrument.
 *
 * @param hedgeType Kind of hedge; defaults to CASH_FLOW.
 * @param riskCategory Risk being hedged; defaults to FOREIGN_EXCHANGE.
 * @param hedgeRatio Hedge ratio; defaults to 1.0.
 * @param effectivenessResults Effectiveness test outcomes.
 */
@Serializable
data class HedgeRelationship(
    val businessId: String = "", // owner business id
    val name: String = "", // display name
    val hedgeType: String = "CASH_FLOW",
    val hedgedItemId: String = "",
    val hedgedItemType: String = "",
    val hedgingInstrumentId: String = "",
    val hedgingInstrumentType: String = "",
    val riskCategory: String = "FOREIGN_EXCHANGE",
    val hedgeRatio: Double = 1.0,
    val effectivenessMethod: String = "DOLLAR_OFFSET",
    val status: String = "DESIGNATED",
    val designationDate: String = "",
    val terminationDate: String? = null,
    val effectivenessResults: List<HedgeEffectivenessResult> = emptyList()
) : BaseDataClass()
