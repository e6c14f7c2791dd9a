package com.seldaro.auth.backend

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.compute.awaitValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** Mobile one-time-code sign-in through the SDK's AuthViewModel, the SDK started as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class MobileSignInOnBackendTest {
    @Test
    fun verifiedMobileCodeSignsTheUserIn() {
        startSdkOnBackend()
        // The view model works on Dispatchers.Main; this test thread is the main looper's and blocks while it waits.
        Dispatchers.setMain(Dispatchers.Swing)
        val vm = AuthViewModel()
        vm.sendOTP("5550101", "+1")
        val code = (1..500).firstNotNullOf { Thread.sleep(20); BackendServer.lastOtp("+15550101") }
        vm.verifyOTP("5550101", "+1", code)
        vm.isLoggedIn.awaitValue { it == true }
        val user = vm.tempAuthUser.awaitValue { it.mobile == "5550101" }
        assertEquals(user.id, AuthHandler.shared().userId)
        assertEquals("", vm.otpError.value)
    }
}
