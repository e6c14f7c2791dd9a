/*
 * Runs account tasks against the local BackendServer through the SDK's shared network objects,
 * after startSdkOnBackend and signInOnBackend have set up a session. One test sends a password
 * reset code, sees a wrong code refused, resets with the right one, and signs in with the new
 * password as the same user. The other grants and revokes marketing consent and expects a second
 * revoke to fail. It then creates a deletion request, sees a duplicate refused, cancels the
 * request and finds none left.
 */
package com.seldaro.auth.backend

import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.auth.feature.accountdeletion.AccountDeletionNetwork
import com.seldaro.auth.feature.consent.ConsentNetwork
import com.seldaro.core.feature.auth.network.SendPasswordResetOtpRequest
import com.seldaro.core.feature.auth.network.VerifyPasswordRequest
import com.seldaro.core.feature.auth.network.VerifyPasswordResetOtpRequest
import com.seldaro.core.feature.compliance.model.ConsentType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** Account jobs of the signed-in user through the SDK's auth networks, the SDK started as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class AccountOnBackendTest {
    @Test
    fun resetCodeSetsThePasswordThatSignsIn() = runBlocking {
        startSdkOnBackend()
        val me = signInOnBackend("reset@example.com")
        val auth = AuthNetwork.shared()
        auth.sendPasswordResetOtpAsync(SendPasswordResetOtpRequest("reset@example.com")).getOrThrow()
        assertTrue(auth.verifyPasswordResetOtpAsync(VerifyPasswordResetOtpRequest("reset@example.com", "000000", "secret1", "secret1")).isFailure)
        // The code is read after the refused attempt, so it is the one the reset request sent.
        val code = BackendServer.lastOtp("reset@example.com")!!
        auth.verifyPasswordResetOtpAsync(VerifyPasswordResetOtpRequest("reset@example.com", code, "secret1", "secret1")).getOrThrow()
        // Signing in by password for that email must return the same user id as the code sign-in
        // above.
        assertEquals(me.id, auth.verifyPasswordAsync(VerifyPasswordRequest("", "", "secret1", email = "reset@example.com")).getOrThrow().payload!!.id)
    }

    @Test
    fun consentIsRevokedOnceAndADeletionRequestIsCancelled() = runBlocking {
        startSdkOnBackend()
        signInOnBackend("consent@example.com")
        val consent = ConsentNetwork.shared()
        consent.grantConsentAsync(ConsentType.MARKETING).getOrThrow()
        // Revoking answers with the consent record, which must show granted as false.
        assertEquals(false, consent.revokeConsentAsync(ConsentType.MARKETING).getOrThrow().payload!!.granted)
        // A second revoke of the same consent is an error, not a no-op.
        assertTrue(consent.revokeConsentAsync(ConsentType.MARKETING).isFailure)
        val deletion = AccountDeletionNetwork.shared()
        val request = deletion.createAsync("moving").getOrThrow().payload!!
        // Only one open deletion request is allowed, so a second create fails.
        assertTrue(deletion.createAsync("again").isFailure)
        deletion.cancelAsync(request.id).getOrThrow()
        // After cancelling, retrieve returns an empty list.
        assertTrue(deletion.retrieveAsync().getOrThrow().payload.isEmpty())
    }
}
