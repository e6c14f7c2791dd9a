/*
 * Checks that verifyDeletionOtp with an empty otpId returns the session-expired message and no
 * next phase, even with a full OTP and mobile.
 */
package com.seldaro.ui.screens.account.delete

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeletionStepsTest {
    @Test
    fun verifyingWithoutAnOtpSessionAsksForANewOtp() = runBlocking {
        val outcome = verifyDeletionOtp(otpId = "", otp = "123456", mobile = "9876543210", dialCode = "+91")
        assertEquals("Session expired — request a new OTP.", outcome.error)
        assertNull(outcome.nextPhase)
    }
}
