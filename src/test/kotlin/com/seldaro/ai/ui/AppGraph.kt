package com.seldaro.ai.ui

import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.platform.AndroidAppContext
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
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
