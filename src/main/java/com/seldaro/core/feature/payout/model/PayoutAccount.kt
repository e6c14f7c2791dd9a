package com.seldaro.core.feature.payout.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.security.PiiSerializer
import kotlinx.serialization.Serializable

/**
 * Transmission-boundary shape for a seller's payout-account details.
 */
@Serializable
data class PayoutAccount(
    val sellerId: String = "",
    val bankName: String = "",
    @Serializable(with = PiiSerializer::class)
    val accountNumber: String = "",
    @Serializable(with = PiiSerializer::class)
    val ifscCode: String = "",
    @Serializable(with = PiiSerializer::class)
    val upiId: String = "",
    val isVerified: Boolean = false,
    /** True when this account is the seller's default payout account. */
    val isDefault: Boolean = false,
    /** Gathering this account is bound to; blank means unbound. */
    val gatheringId: String = "",
) : BaseDataClass() {

    /** Usable for a non-blank [gatheringId] if the account is unbound or bound to it. */
    fun isUsableFor(gatheringId: String): Boolean =
        gatheringId.isNotBlank() && (this.gatheringId.isBlank() || this.gatheringId == gatheringId)

    companion object {
        // New accounts always start unverified and non-default; callers cannot set either flag
        // here. A blank gatheringId leaves the account unbound. For example, create("s1",
        // gatheringId = "g1") is usable for "g1" but not "g2", and isUsableFor("") is false for
        // every account.
        fun create(
            sellerId: String,
            bankName: String = "",
            accountNumber: String = "",
            ifscCode: String = "",
            upiId: String = "",
            gatheringId: String = "",
        ): PayoutAccount = PayoutAccount(
            sellerId = sellerId,
            bankName = bankName,
            accountNumber = accountNumber,
            ifscCode = ifscCode,
            upiId = upiId,
            isVerified = false,
            isDefault = false,
            gatheringId = gatheringId,
        )
    }
}
