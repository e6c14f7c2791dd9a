package com.seldaro.commerce.backend

import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.platform.AndroidAppContext
import com.seldaro.ai.ui.signInByEmail
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.commerce.di.commerceModule
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer

/**
 * The SDK started as the app starts it (initSeldaroSdk, commerce's module handed in through extraModules) against the
 * backend stand-in on a free port, signed in by email code, with a business created. Once per test JVM.
 */
object CommerceApp {
    lateinit var business: Business
    val userId get() = AuthHandler.shared().userId

    fun start(): Business {
        if (::business.isInitialized) return business
        AndroidAppContext.set(RuntimeEnvironment.getApplication())
        val port = BackendServer.start(port = 0)
        initSeldaroSdk(AppStartupConfig(platformType = PlatformType.Android, environment = Environment.prod, serverUrl = "http://127.0.0.1:$port"), listOf(commerceModule))
        val session = signInByEmail("shop@example.com")
        AuthHandler.shared().storeSession(session.payload!!, session.token!!, session.refreshToken!!)
        AuthHandler.shared().checkIfLoggedIn()
        business = runBlocking {
            BusinessNetwork.shared().createAsync(CreateBusinessRequest(userId = session.payload!!.id, name = "Corner Shop")).getOrThrow().payload!!
        }
        return business
    }
}

/** Runs [start] with a callback and waits for the value it is called with. */
fun <T> awaitCall(start: ((T) -> Unit) -> Unit): T = runBlocking {
    val done = kotlinx.coroutines.CompletableDeferred<T>()
    start { done.complete(it) }
    withTimeout(10_000) { done.await() }
}

/** Waits until [flow] holds a value matching [predicate] and returns it. */
fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(predicate) } }
