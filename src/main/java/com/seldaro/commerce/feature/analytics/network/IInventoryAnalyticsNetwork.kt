package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.feature.analytics.model.ProfitMarginReport
import com.seldaro.core.feature.analytics.model.StockValuationReport
import com.seldaro.core.feature.analytics.model.TurnoverReport

/**
 * Inventory analytics network contract — Kotlin (callback) form.
 *
 * Each call takes an [InventoryAnalyticsRequest] and returns an
 * inventory-analytics DTO through `onResult`.
 */
interface IInventoryAnalyticsNetwork {
    /**
     * All four results are nullable. getCategoryPerformance also returns a TurnoverReport, so the
     * type alone cannot tell a caller which of the two reports it holds.
     */
    fun getValuation(request: InventoryAnalyticsRequest, onResult: (StockValuationReport?) -> Unit)

    fun getTurnover(request: InventoryAnalyticsRequest, onResult: (TurnoverReport?) -> Unit)

    fun getProfitMargin(request: InventoryAnalyticsRequest, onResult: (ProfitMarginReport?) -> Unit)

    /** Category performance is delivered as a [TurnoverReport]. */
    fun getCategoryPerformance(request: InventoryAnalyticsRequest, onResult: (TurnoverReport?) -> Unit)
}
