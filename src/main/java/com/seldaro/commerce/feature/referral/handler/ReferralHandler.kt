/*
 * Holds referral rules: which status changes are allowed, how referral codes are built, and
 * whether a user has reached the referral limit.
 */
package com.seldaro.commerce.feature.referral.handler

import com.seldaro.commerce.feature.referral.repository.IReferralRepository
import com.seldaro.core.handler.DomainHandler
import kotlin.time.Clock
import org.koin.mp.KoinPlatform

class ReferralHandler : DomainHandler<Any>() {
    val repository: IReferralRepository = KoinPlatform.getKoin().get()

    companion object {
        // COMPLETED, EXPIRED and CANCELLED map to empty sets, so no move out of them is allowed.
        private val validTransitions = mapOf(
            "PENDING" to setOf("ACCEPTED", "EXPIRED", "CANCELLED"),
            "ACCEPTED" to setOf("COMPLETED", "EXPIRED", "CANCELLED"),
            "COMPLETED" to emptySet<String>(),
            "EXPIRED" to emptySet<String>(),
            "CANCELLED" to emptySet<String>()
        )

        fun shared(): ReferralHandler = KoinPlatform.getKoin().get()
    }

    fun isValidTransition(from: String, to: String): Boolean {
        // An unknown source status has no entry, which gives false; for example, PENDING to
        // COMPLETED is false because ACCEPTED must come first.
        return validTransitions[from]?.contains(to) == true
    }

    fun generateReferralCode(userId: String): String {
        val prefix = userId.take(8).uppercase()
        // Keeps the last five digits of the epoch milliseconds, with no zero padding, so
        // 1234500042 gives 42.
        val timestamp = Clock.System.now().toEpochMilliseconds() % 100000
        // For userId "abc12345xyz" this gives "REF-ABC12345-" plus that number.
        return "REF-$prefix-$timestamp"
    }

    fun hasReachedLimit(currentReferrals: Int, maxReferralsPerUser: Int): Boolean {
        // A limit of zero or less means unlimited; with a limit of 5, a count of 5 returns true.
        return if (maxReferralsPerUser <= 0) false else currentReferrals >= maxReferralsPerUser
    }
}
