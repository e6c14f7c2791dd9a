/*
 * Holds one customer support ticket as a serializable value: customer, subject, category,
 * priority, status, assignee, linked order, tags, timestamps and rating.
 */
package com.seldaro.core.feature.support.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent keys, and a bare constructor call
 * gives an OPEN, MEDIUM-priority ticket with empty strings, no tags and a zero rating.
 */
@Serializable
data class SupportTicket(
    val businessId: String = "",
    val customerId: String = "",
    val customerName: String = "",
    val customerEmail: String = "",
    val ticketNumber: String = "",
    val subject: String = "",
    val description: String = "",
    val category: String = "",
    val priority: String = "MEDIUM",
    val status: String = "OPEN",
    val assignedTo: String = "",
    val orderId: String = "",
    val tags: List<String> = emptyList(),
    val firstResponseAt: String = "",
    val resolvedAt: String = "",
    val satisfactionRating: Int = 0
) : BaseDataClass()
