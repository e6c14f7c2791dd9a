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
    businessUid = businessId,
    status = SupportWire.statusToServer(status),
    priority = priority,
    category = category,
    assignedTo = assignedTo,
    pageNo = (this.page + 1).coerceAtLeast(1),
    pageSize = this.limit
)

/**
 * Empty tags are sent as null rather than an empty list, unlike create, which passes tags through.
 * Category is renamed to categoryPath; the other fields are copied unchanged.
 */
fun UpdateSupportTicketRequest.toWire() = WireUpdateTicketRequest(
    subject = subject,
    description = description,
    priority = priority,
    categoryPath = category,
    tags = tags.takeIf { it.isNotEmpty() }
)
