/*
 * Runs one send request: execute suspends on OtpNetwork.sendOtpAsync, then calls the callback with
 * the response, or with null if the Result failed, which drops the exception.
 */
package com.seldaro.auth.features.otp.network

import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.SendOtpResponse

internal class SendOtpCall(
    private val onResult: (SendOtpResponse?) -> Unit,
    private val network: OtpNetwork,
    private val request: SendOtpRequest,
) {

    suspend fun execute() {
        val result = network.sendOtpAsync(request)
        onResult(result.getOrNull())
    }
}
