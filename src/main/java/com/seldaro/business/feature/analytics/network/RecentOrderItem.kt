/*
 * Kotlinx-serializable record of one order's identifiers, customer, total, status and creation
 * time.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class RecentOrderItem(
    val id: String = "",
    val orderId: Long = 0,
    val orderNumber: Long = 0,
    val customerName: String = "",
    val totalAmount: Long = 0,
    val status: String = "",
    val createdAt: Long = 0
)
