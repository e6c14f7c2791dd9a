package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.UpdateSupportTicketRequest

// SDK request -> wire (server) request DTOs.

fun CreateSupportTicketRequest.toWire() = WireCreateTicketRequest(
    businessId = businessId,
    reporterUserId = customerId,
    subject = subject,
    description = description,
    priority = priority,
    categoryPath = category,
    reporterName = customerName,
    reporterEmail = customerEmail,
    tags = tags
)

// SDK pages are 0-based; the server's are 1-based.
fun RetrieveSupportTicketsRequest.toWire() = WireListTicketsRequest(
    businessId = businessId,
    status = SupportWire.statusToServer(status),
    priority = priority,
    category = category,
    assignedTo = assignedTo,
    page = (this.page + 1).coerceAtLeast(1),
    limit = this.limit
)

/**
 * Empty tags are sent as null rather than an empty list, unlike create, which passes tags through.
 * The other fields are copied unchanged.
 */
fun UpdateSupportTicketRequest.toWire() = WireUpdateTicketRequest(
    subject = subject,
    description = description,
    priority = priority,
    category = category,
    tags = tags.takeIf { it.isNotEmpty() }
)
