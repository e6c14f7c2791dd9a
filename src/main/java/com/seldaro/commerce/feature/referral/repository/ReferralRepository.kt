/*
 * Holds referral state in memory in three MutableStateFlow holders exposed read-only, so
 * collectors see the latest program, program list and referral list; clear restores the initial
 * values.
 */
package com.seldaro.commerce.feature.referral.repository

import com.seldaro.core.feature.referral.model.Referral
import com.seldaro.core.feature.referral.model.ReferralProgram
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ReferralRepository : IReferralRepository {

    private val _programState = MutableStateFlow(ReferralProgram())
    override val program: StateFlow<ReferralProgram> get() = _programState
    override suspend fun emitProgram(value: ReferralProgram) {
        // Emitting to a MutableStateFlow never suspends, and a value equal to the current one is
        // not delivered to collectors again.
        _programState.emit(value)
    }

    private val _allPrograms = MutableStateFlow<List<ReferralProgram>>(ArrayList())
    override val allPrograms: StateFlow<List<ReferralProgram>> get() = _allPrograms
    override suspend fun emitAllPrograms(value: List<ReferralProgram>) {
        _allPrograms.emit(value)
    }

    private val _allReferrals = MutableStateFlow<List<Referral>>(ArrayList())
    override val allReferrals: StateFlow<List<Referral>> get() = _allReferrals
    override suspend fun emitAllReferrals(value: List<Referral>) {
        _allReferrals.emit(value)
    }

    /** Resets all flows to their initial values. */
    fun clear() {
        // Direct value assignment works outside a coroutine, unlike the suspending emit methods.
        _programState.value = ReferralProgram()
        _allPrograms.value = ArrayList()
        _allReferrals.value = ArrayList()
    }
}
