/*
 * Holds one serializable snapshot of customer analytics for a business and period, combining
 * headline counts and rates, a lifetime value in Money, and lists of segment, RFM, trend,
 * top-customer and cohort rows.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills in any key that is absent from the
 * input; avgLifetimeValue is read and written through MoneySerializer rather than a generated
 * serializer.
 */
@Serializable
data class CustomerAnalytics(
    val businessId: String = "",
    val period: String = "THIS_MONTH",
    val totalCustomers: Int = 0,
    val activeCustomers: Int = 0,
    val atRiskCustomers: Int = 0,
    val churnedCustomers: Int = 0,
    @Serializable(with = MoneySerializer::class)
    val avgLifetimeValue: Money =
        Money.ZERO,
    val avgPurchaseFrequency: Double = 0.0,
    val avgDaysBetweenPurchases: Double = 0.0,
    val churnRate: Double = 0.0,
    val retentionRate: Double = 0.0,
    val customerSegments: List<com.seldaro.core.feature.analytics.model.CustomerSegmentBreakdown> = emptyList(),
    val rfmDistribution: List<com.seldaro.core.feature.analytics.model.RfmSegment> = emptyList(),
    val ltvTrend: List<TrendPoint> = emptyList(),
    val acquisitionTrend: List<TrendPoint> = emptyList(),
    val topCustomers: List<com.seldaro.core.feature.analytics.model.CustomerSummary> = emptyList(),
    val cohortRetention: List<com.seldaro.core.feature.analytics.model.CohortRow> = emptyList(),
    val generatedAt: String = "",
)
