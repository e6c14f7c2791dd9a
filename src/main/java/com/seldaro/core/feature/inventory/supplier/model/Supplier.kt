/*
 * Holds one supplier's record as a serializable value. The contact, tax and mobile fields are
 * encoded through PiiSerializer, the order total through MoneySerializer, and all other fields use
 * default kotlinx.serialization handling.
 */
package com.seldaro.core.feature.inventory.supplier.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key yields an empty string, zero,
 * true or Money.ZERO instead of failing; status and isActive are stored as separate fields.
 */
@Serializable
data class Supplier(
    val businessId: String = "",
    val name: String = "",
    @Serializable(with = PiiSerializer::class) val contactName: String = "",
    @Serializable(with = PiiSerializer::class) val email: String = "",
    @Serializable(with = PiiSerializer::class) val phone: String = "",
    val address: String = "",
    val city: String = "",
    val state: String = "",
    val country: String = "",
    val postalCode: String = "",
    @Serializable(with = PiiSerializer::class) val taxId: String = "",
    val notes: String = "",
    val status: String = STATUS_ACTIVE,
    @Serializable(with = PiiSerializer::class) val mobile: String = "",
    val dialCode: String = "",
    @Serializable(with = PiiSerializer::class) val gstNumber: String = "",
    val paymentTerms: String = "",
    val leadTimeDays: Int = 0,
    val rating: Double = 0.0,
    val isActive: Boolean = true,
    val totalOrders: Int = 0,
    @Serializable(with = MoneySerializer::class) val totalValue: Money = Money.ZERO,
) : BaseDataClass() {
    companion object {
        /**
         * These are the status strings, and a new Supplier starts with status set to
         * STATUS_ACTIVE.
         */
        const val STATUS_ACTIVE = "ACTIVE"
        const val STATUS_INACTIVE = "INACTIVE"
    }
}
