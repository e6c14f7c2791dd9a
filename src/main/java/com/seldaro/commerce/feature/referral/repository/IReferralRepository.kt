/*
 * Declares read-only state streams for the current referral program, all programs and all
 * referrals, each paired with a suspending setter that publishes a new value.
 */
package com.seldaro.commerce.feature.referral.repository

import com.seldaro.core.feature.referral.model.Referral
import com.seldaro.core.feature.referral.model.ReferralProgram
import kotlinx.coroutines.flow.StateFlow

interface IReferralRepository {

    val program: StateFlow<ReferralProgram>
    suspend fun emitProgram(value: ReferralProgram)

    val allPrograms: StateFlow<List<ReferralProgram>>
    suspend fun emitAllPrograms(value: List<ReferralProgram>)

    val allReferrals: StateFlow<List<Referral>>
    suspend fun emitAllReferrals(value: List<Referral>)
}
