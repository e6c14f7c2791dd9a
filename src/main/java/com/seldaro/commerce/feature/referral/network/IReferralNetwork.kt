/*
 * Declares the module-internal contract for referral and referral-program network calls. Each
 * operation comes in two forms. One is callback-based, where the response is passed to onResult.
 * The other is a suspend function that returns a Result. There are seven operations on each side,
 * and every callback method has a suspend counterpart with the same request and response types.
 * The operations cover four referral calls (retrieve, create, apply a code, complete) and three
 * program calls (retrieve, create, update).
 */
package com.seldaro.commerce.feature.referral.network

import com.seldaro.core.feature.referral.network.ApplyReferralCodeRequest
import com.seldaro.core.feature.referral.network.ApplyReferralCodeResponse
import com.seldaro.core.feature.referral.network.CompleteReferralRequest
import com.seldaro.core.feature.referral.network.CompleteReferralResponse
import com.seldaro.core.feature.referral.network.CreateReferralProgramRequest
import com.seldaro.core.feature.referral.network.CreateReferralProgramResponse
import com.seldaro.core.feature.referral.network.CreateReferralRequest
import com.seldaro.core.feature.referral.network.CreateReferralResponse
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramResponse
import com.seldaro.core.feature.referral.network.RetrieveReferralRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralResponse
import com.seldaro.core.feature.referral.network.UpdateReferralProgramRequest
import com.seldaro.core.feature.referral.network.UpdateReferralProgramResponse

internal interface IReferralNetwork {
    /**
     * The callback form returns Unit at once, so the response is only available inside onResult.
     */
    fun retrieveReferrals(request: RetrieveReferralRequest, onResult: (RetrieveReferralResponse) -> Unit)
    fun createReferral(request: CreateReferralRequest, onResult: (CreateReferralResponse) -> Unit)
    fun applyReferralCode(request: ApplyReferralCodeRequest, onResult: (ApplyReferralCodeResponse) -> Unit)
    fun completeReferral(request: CompleteReferralRequest, onResult: (CompleteReferralResponse) -> Unit)
    /**
     * The three program operations use the ReferralProgram request and response types rather than
     * the referral ones.
     */
    fun retrievePrograms(request: RetrieveReferralProgramRequest, onResult: (RetrieveReferralProgramResponse) -> Unit)
    fun createProgram(request: CreateReferralProgramRequest, onResult: (CreateReferralProgramResponse) -> Unit)
    fun updateProgram(request: UpdateReferralProgramRequest, onResult: (UpdateReferralProgramResponse) -> Unit)

    /**
     * The suspend forms hand back the response wrapped in a Result, so callers check success or
     * failure on the Result instead of supplying a callback.
     */
    suspend fun createProgramAsync(request: CreateReferralProgramRequest): Result<CreateReferralProgramResponse>

    suspend fun updateProgramAsync(request: UpdateReferralProgramRequest): Result<UpdateReferralProgramResponse>

    suspend fun retrieveProgramsAsync(request: RetrieveReferralProgramRequest): Result<RetrieveReferralProgramResponse>

    suspend fun createReferralAsync(request: CreateReferralRequest): Result<CreateReferralResponse>

    suspend fun retrieveReferralsAsync(request: RetrieveReferralRequest): Result<RetrieveReferralResponse>

    suspend fun applyReferralCodeAsync(request: ApplyReferralCodeRequest): Result<ApplyReferralCodeResponse>

    /**
     * This is the suspend counterpart of completeReferral and takes the same
     * CompleteReferralRequest.
     */
    suspend fun completeReferralAsync(request: CompleteReferralRequest): Result<CompleteReferralResponse>
}
