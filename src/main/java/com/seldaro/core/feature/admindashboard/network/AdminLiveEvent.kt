/*
 * Models the admin dashboard's live feed as a sealed, serializable event family, so a polymorphic
 * decoder can choose the subclass from the class discriminator that matches each SerialName. Every
 * property has a default, so any field missing from the payload decodes to its default instead of
 * failing.
 */
package com.seldaro.core.feature.admindashboard.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed class hierarchy for live integration events
 */
@Serializable
sealed class AdminLiveEvent {
    abstract val timestamp: Long
    /**
     * Each subclass maps this to the JSON key tenant_id, so a payload carrying tenantId would
     * leave it at the empty default.
     */
    abstract val tenantId: String
    
    /**
     * The amount goes through MoneySerializer, while currency is a separate string that defaults
     * to INR whatever the amount holds.
     */
    @Serializable
    @SerialName("transaction_created")
    data class TransactionCreated(
        val transactionId: String = "",
        val businessId: String = "",
        @Serializable(with = MoneySerializer::class)
        val amount: Money = Money.ZERO,
        val currency: String = "INR",
        override val timestamp: Long = 0L,
        @SerialName("tenant_id")
        override val tenantId: String = "",
    ) : AdminLiveEvent()
    
    @Serializable
    @SerialName("business_registered")
    data class BusinessRegistered(
        val businessId: String = "",
        val businessType: String = "",
        val platform: String = "",
        override val timestamp: Long = 0L,
        @SerialName("tenant_id")
        override val tenantId: String = "",
    ) : AdminLiveEvent()
    
    @Serializable
    @SerialName("user_signed_up")
    data class UserSignedUp(
        val userId: String = "",
        val platform: String = "",
        override val timestamp: Long = 0L,
        @SerialName("tenant_id")
        override val tenantId: String = "",
    ) : AdminLiveEvent()
    
    /**
     * Severity and component are free strings, with no check against a fixed set of values.
     */
    @Serializable
    @SerialName("health_alert")
    data class HealthAlert(
        val severity: String = "",
        val component: String = "",
        val message: String = "",
        override val timestamp: Long = 0L,
        @SerialName("tenant_id")
        override val tenantId: String = "",
    ) : AdminLiveEvent()
}
