/*
 * Holds the data a client sends, via kotlinx.serialization, to create a recurring voucher template
 * on a cron schedule.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Callers must give the first five fields; the rest default to empty or zero when left out.
 */
@Serializable
data class CreateRecurringTemplateRequest(
    val businessId: String,
    val name: String,
    val description: String,
    val voucherType: String,
    val scheduleCron: String,
    val lineItems: List<String> = emptyList(),
    val dimensions: Map<String, String> = emptyMap(),
    val narrationTemplate: String = "",
    val endDate: String = "",
    val maxOccurrences: Int = 0,
)
