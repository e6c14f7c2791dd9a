/*
 * Holds one return request against an order as a serializable record, with the returned items, the
 * refund amount and the credit-note figures. Every property has a default, so
 * kotlinx.serialization can decode input that leaves out any field.
 */
package com.seldaro.core.feature.returns.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.returns.status.ReturnStatus
import kotlinx.serialization.Serializable

/**
 * Each Money property names MoneySerializer itself, so a new Money field needs the same annotation
 * to serialize. Defaults give REQUESTED status, zero amounts and empty strings.
 */
@Serializable
data class ReturnRequest(
    val orderId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val items: List<ReturnItem> = emptyList(),
    val reason: String = "",
    val reasonDescription: String = "",
    val status: ReturnStatus = ReturnStatus.REQUESTED,
    @Serializable(with = MoneySerializer::class)
    val refundAmount: Money = Money.ZERO,
    val trackingNumber: String = "",
    val adminNotes: String = "",
    val creditNoteNumber: String = "",
    val creditNoteDate: String = "",
    val originalInvoiceNumber: String = "",
    val originalInvoiceDate: String = "",
    @Serializable(with = MoneySerializer::class)
    val creditNoteTaxableValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val creditNoteCgst: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val creditNoteSgst: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val creditNoteIgst: Money = Money.ZERO,
) : BaseDataClass()
