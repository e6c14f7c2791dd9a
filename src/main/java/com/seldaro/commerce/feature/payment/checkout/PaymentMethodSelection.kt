/*
 * Lists checkout payment methods, each with a display label and a lowercase wire string; the
 * companion groups them and maps a wire string back to its method.
 */
package com.seldaro.commerce.feature.payment.checkout

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethodSelection(val displayName: String, val wireValue: String) {
    @SerialName("upi") UPI("UPI", "upi"),
    @SerialName("card") CARD("Credit / Debit Card", "card"),
    @SerialName("net_banking") NET_BANKING("Net Banking", "net_banking"),
    @SerialName("wallet") WALLET("Wallet", "wallet"),
    @SerialName("emi") EMI("EMI", "emi"),
    @SerialName("cod") CASH_ON_DELIVERY("Cash on Delivery", "cod"),
    @SerialName("bank_transfer") BANK_TRANSFER("Bank Transfer", "bank_transfer"),
    @SerialName("apple_pay") APPLE_PAY("Apple Pay", "apple_pay"),
    @SerialName("google_pay") GOOGLE_PAY("Google Pay", "google_pay");

    companion object {
        /**
         * Every entry except cash on delivery, in declaration order.
         */
        fun onlineMethods(): List<PaymentMethodSelection> =
            entries.filter { it != CASH_ON_DELIVERY }

        fun redirectMethods(): List<PaymentMethodSelection> =
            listOf(NET_BANKING, WALLET, EMI)

        /**
         * Match ignores case, so "UPI" finds UPI; an unknown string gives null.
         */
        fun fromWireValue(value: String): PaymentMethodSelection? =
            entries.firstOrNull { it.wireValue.equals(value, ignoreCase = true) }
    }
}
