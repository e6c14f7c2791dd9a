package com.seldaro.ai.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.platform.AndroidAppContext
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.setMain
import org.koin.core.Koin
import org.koin.mp.KoinPlatform
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer

/**
 * The app's real Koin graph, started as MainActivity starts it, on Robolectric's application and against the
 * backend stand-in on a free local port. Call from a Robolectric test; the graph lives for the test class's JVM.
 * The desktop test rule composes on Swing's event thread, so for its screens that thread is the main thread and
 * Dispatchers.Main (in the app, MainActivity's main looper).
 */
fun startAppGraph(): Koin {
    Dispatchers.setMain(Dispatchers.Swing)
    AndroidAppContext.set(RuntimeEnvironment.getApplication())
    if (KoinPlatform.getKoinOrNull() == null) {
        val port = BackendServer.start(port = 0)
        initSeldaroSdk(
            AppStartupConfig(
                platformType = PlatformType.Android,
                environment = Environment.prod,
                serverUrl = "http://127.0.0.1:$port",
            )
        )
    }
    return KoinPlatform.getKoin()
}

/** Sets [content] with the Android context that the activity provides in the app. */
fun ComposeContentTestRule.setAppContent(content: @Composable () -> Unit) = setContent {
    CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication(), content = content)
}

/**
 * Signs [email] in by its one-time code through the SDK's OtpNetwork, against the backend stand-in, and saves the
 * tokens in the app's own credential store as the sign-in gate does, so the app's services see the session.
 */
fun signInByEmail(email: String): VerifyOtpResponse = runBlocking {
    val otp = OtpNetwork.shared()
    otp.sendEmailOtpAsync(SendOtpEmailRequest(email = email)).getOrThrow()
    otp.verifyEmailOtpAsync(VerifyOtpEmailRequest(email, BackendServer.lastOtp(email)!!)).getOrThrow().also {
        val storage = KoinPlatform.getKoin().get<CredentialStorage>()
        storage.set("access_token", it.token)
        storage.set("refresh_token", it.refreshToken)
        storage.set("user_id", it.payload?.id)
    }
}
