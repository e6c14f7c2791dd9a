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
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.mp.KoinPlatform
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer

/**
 * The app's real Koin graph, started as MainActivity starts it, on Robolectric's application and against the
 * backend stand-in on a free local port. Call from a Robolectric test; the graph lives for the test class's JVM.
 */
fun startAppGraph(): Koin {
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

/** Signs [email] in by its one-time code through the SDK's OtpNetwork, against the backend stand-in. */
fun signInByEmail(email: String): VerifyOtpResponse = runBlocking {
    val otp = OtpNetwork.shared()
    otp.sendEmailOtpAsync(SendOtpEmailRequest(email = email)).getOrThrow()
    otp.verifyEmailOtpAsync(VerifyOtpEmailRequest(email, BackendServer.lastOtp(email)!!)).getOrThrow()
}

/** Robolectric has no AndroidKeyStore for the device's credential store: this in-memory one stands in. */
class MemoryCredentials(vararg entries: Pair<String, String>) : CredentialStorage {
    val map = mutableMapOf(*entries)
    override fun get(key: String) = map[key]
    override fun set(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
    override fun delete(key: String) { map.remove(key) }
}
