/*
 * Holds one decoded recent-order row; every field has a default, so missing JSON keys decode as
 * empty text or zero instead of failing.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class RecentOrderItem(
    val id: String = "",
    val orderId: Long = 0L,
    val orderNumber: Long = 0L,
    val customerName: String = "",
    val totalAmount: Long = 0L,
    val status: String = "",
    val createdAt: Long = 0L
)
