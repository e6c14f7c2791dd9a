/*
 * Runs one verify request: execute awaits OtpNetwork.verifyOtpAsync, then calls onResult with the
 * response, or with null when the Result holds a failure, so the cause is not passed on.
 */
package com.seldaro.auth.features.otp.network

import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse

internal class VerifyOtpCall(
    private val onResult: (VerifyOtpResponse?) -> Unit,
    private val network: OtpNetwork,
    private val request: VerifyOtpRequest,
) {

    suspend fun execute() {

        val result =
            network.verifyOtpAsync(request)

        onResult(result.getOrNull())
    }
}
