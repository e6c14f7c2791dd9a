/*
 * isStepUpRequired holds for an ApiError.Auth whose code or message names auth.step_up_required.
 * It fails for an ApiError.Server with that same code, even at HTTP 403.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StepUpRequiredTest {

    @Test
    fun onlyAnAuthErrorNamingStepUpAsksForVerification() {
        assertTrue(ApiError.Auth(code = "auth.step_up_required", message = "verify").isStepUpRequired())
        assertTrue(ApiError.Auth(message = "denied: auth.step_up_required").isStepUpRequired())
        assertFalse(ApiError.Auth(message = "expired token").isStepUpRequired())
        assertFalse(ApiError.Server(code = "auth.step_up_required", message = "x", httpCode = 403).isStepUpRequired())
    }
}
