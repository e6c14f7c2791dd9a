/*
 * Callback contract for sending and verifying a one-time code. Each callback gets a nullable
 * response, which the call classes in this package pass as null when the network Result fails.
 */
package com.seldaro.auth.features.otp.network

import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.SendOtpResponse
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse

interface IOtpNetwork {

    fun sendOtp(
        request: SendOtpRequest,
        onResult: (SendOtpResponse?) -> Unit,
    )

    fun verifyOtp(
        request: VerifyOtpRequest,
        onResult: (VerifyOtpResponse?) -> Unit,
    )
}
