package com.seldaro.auth.backend

import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.platform.AndroidAppContext
import com.seldaro.ai.ui.signInByEmail
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.AuthRequest
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import kotlinx.coroutines.runBlocking
import org.koin.core.module.Module
import org.koin.mp.KoinPlatform
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer

/**
 * The SDK started as the app starts it (`initSeldaroSdk`, plus the caller's [extraModules]) against the backend
 * stand-in on a free port, once per test class's JVM. Call from a Robolectric test.
 */
fun startSdkOnBackend(extraModules: List<Module> = emptyList()) {
    AndroidAppContext.set(RuntimeEnvironment.getApplication())
    if (KoinPlatform.getKoinOrNull() != null) return
    val port = BackendServer.start(port = 0)
    initSeldaroSdk(AppStartupConfig(platformType = PlatformType.Android, environment = Environment.prod, serverUrl = "http://127.0.0.1:$port"), extraModules)
}

/** Signs [email] in by its one-time code and stores the session as the app's sign-in screen does. */
fun signInOnBackend(email: String): SeldaroUser {
    val verified = signInByEmail(email)
    AuthHandler.shared().storeSession(verified.payload!!, verified.token!!, verified.refreshToken.orEmpty(), verified.expiresAt.orEmpty())
    AuthHandler.shared().checkIfLoggedIn()
    return verified.payload!!
}

/** Registers the user of +1 [mobile] by its one-time code (no session is stored), as another person would. */
fun mobileUserOnBackend(mobile: String, name: String): SeldaroUser = runBlocking {
    val otp = OtpNetwork.shared()
    otp.sendOtpAsync(SendOtpRequest(mobile = mobile, dialCode = "+1", appId = "app")).getOrThrow()
    val code = BackendServer.lastOtp("+1$mobile")!!
    otp.verifyOtpAsync(VerifyOtpRequest("", code, mobile, "+1")).getOrThrow()
    AuthNetwork.shared().loginAsync(AuthRequest(mobile, "+1", name)).getOrThrow().payload!!
}
