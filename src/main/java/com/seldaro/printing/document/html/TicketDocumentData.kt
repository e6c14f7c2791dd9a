package com.seldaro.printing.document.html

/**
 * Empty seat, qrDataUrl and note each drop their block from the ticket.
 */
data class TicketDocumentData(
    val eventName: String,
    val eventDate: String,
    val attendeeName: String,
    val seat: String = "",
    val ticketRef: String,
    /** Pre-rendered QR image (data URL or remote URL). */
    val qrDataUrl: String = "",
    val note: String = "",
)
