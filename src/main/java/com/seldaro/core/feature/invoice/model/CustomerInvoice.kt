/*
 * Holds one customer invoice as an immutable serializable record extending BaseDataClass, covering
 * identity, customer contact, tax and money fields. Every property has a default, so
 * kotlinx.serialization can decode it from input that lacks some fields. The Money amounts go
 * through MoneySerializer, while gst, sgst, cgst, igst, cess and vat stay plain Double values.
 */
package com.seldaro.core.feature.invoice.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * The invoiceId default is read from the system clock when the instance is built, so an invoice
 * created without an id takes the current epoch milliseconds, while a decoded one keeps its stored
 * id.
 */
@Serializable
data class CustomerInvoice constructor(
    val invoiceId: Long = Clock.System.now().toEpochMilliseconds(),
    val shareLink: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val customerId: String = "",
    val customerName: String = "",
    val dialCode: String = "",
    val mobile: String = "",
    val isDeleted: Int = 0,
    val saleIds: String = "",
    val pricingId: String = "",
    val invoiceNumber: Long = 0,
    val invoiceType: String = "",

    @Serializable(MoneySerializer::class)
    val totalPrice: Money = Money.ZERO,
    val gst: Double = 0.0,
    val sgst: Double = 0.0,
    val cgst: Double = 0.0,
    val igst: Double = 0.0,
    val cess: Double = 0.0,
    val vat: Double = 0.0,

    @Serializable(MoneySerializer::class)
    val tax: Money = Money.ZERO,

    @Serializable(MoneySerializer::class)
    val costPrice: Money = Money.ZERO,

    @Serializable(MoneySerializer::class)
    val instantDiscount: Money = Money.ZERO,

    @Serializable(MoneySerializer::class)
    val finalPrice: Money = Money.ZERO,

    @Serializable(MoneySerializer::class)
    val pendingAmount: Money = Money.ZERO,

    @Serializable(MoneySerializer::class)
    val clearedAmount: Money = Money.ZERO,
    val invoiceDate: String = "",
    val invoiceOfferId: String = ""
) : BaseDataClass()
