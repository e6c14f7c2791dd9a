/*
 * Serializable record of one inventory alert: product, alert kind, stock figures, batch expiry,
 * message, priority and read state.
 */
package com.seldaro.core.feature.inventory.notification.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is absent, and priority falls
 * back to MEDIUM.
 */
@Serializable
data class InventoryNotification(
    val productId: String = "",
    val productName: String = "",
    val notificationType: String = "",
    val currentQuantity: Long = 0,
    val threshold: Long = 0,
    val daysRemaining: Double = 0.0,
    val batchNumber: String = "",
    val expiryDate: Long = 0,
    val message: String = "",
    val priority: String = "MEDIUM",
    val isRead: Boolean = false,
    val actionUrl: String = ""
) : BaseDataClass()
