package com.seldaro.core.feature.support.network

import kotlinx.serialization.Serializable

/** Request body for creating a support ticket. */
@Serializable
data class CreateSupportTicketRequest(
    val businessId:    String,
    val customerId:    String,
    val customerName:  String = "",
    val customerEmail: String = "",
    val subject:       String,
    val description:   String,
    val category:      String = "OTHER",
    val priority:      String = "MEDIUM",
    val orderId:       String = "",
    val tags:          List<String> = emptyList(),
)
