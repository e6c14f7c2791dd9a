package com.seldaro.core.feature.payout.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.payout.status.PayoutStatus
import kotlinx.serialization.Serializable

/**
 * A payout to a seller, covering a batch of settled orders.
 *
 * Amounts are [com.seldaro.core.feature.money.Money].
 *
 * @property sellerId Owning seller.
 * @property amount Net amount to disburse for this batch.
 * @property currency Currency code.
 * @property status Disbursement lifecycle state.
 * @property transactionRef Payout transaction reference.
 * @property settledOrders IDs of the orders rolled into this batch.
 * @property periodStart Start of the settlement window.
 * @property periodEnd End of the settlement window.
 */
@Serializable
data class PayoutBatch(
    val sellerId: String = "",
    @Serializable(with = MoneySerializer::class)
    val amount: Money = Money.ZERO,
    val currency: String = "INR",
    val status: PayoutStatus = PayoutStatus.PENDING,
    val transactionRef: String = "",
    val settledOrders: List<String> = emptyList(),
    val periodStart: String = "",
    val periodEnd: String = ""
) : BaseDataClass() {

    companion object {
        /**
         * Builds a new batch that always starts as PayoutStatus.PENDING with an empty
         * transactionRef, since neither is a parameter here; set them later with copy. Unlike the
         * constructor, sellerId has no default and must be passed. An empty settledOrders list and
         * a zero amount are still accepted.
         */
        fun create(
            sellerId: String,
            amount: Money = Money.ZERO,
            currency: String = "INR",
            settledOrders: List<String> = emptyList(),
            periodStart: String = "",
            periodEnd: String = ""
        ) = PayoutBatch(
            sellerId = sellerId,
            amount = amount,
            currency = currency,
            settledOrders = settledOrders,
            periodStart = periodStart,
            periodEnd = periodEnd
        )
    }
}
