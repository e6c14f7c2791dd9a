/*
 * Reproduces a profile retrieve that is still pending when the signed-in user is emitted again,
 * and checks that ProfileGate still leaves its loading state. Koin starts with the core, storage
 * and auth modules and an authenticated user is emitted. The gate gets handlers whose retrieve
 * counts its calls and suspends on a CompletableDeferred. The test waits for the first retrieve,
 * emits a renamed user, releases the reply and expects the Home content within five seconds.
 * tearDown stops Koin.
 */
package com.seldaro.ui.component.profilegate

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.auth.di.authModule
import com.seldaro.core.di.coreModule
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.PlatformProfileResponse
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.di.storageModule
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class ProfileGateTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun authUpdateDuringRetrieveStillEndsLoading() {
        // Uses the same value as the appId passed to ProfileGate below.
        SeldaroClientConfig.appId = "app"
        startKoin { modules(coreModule, storageModule, authModule) }
        val repository = AuthHandler.shared().repository
        // Emitted before composition, so the gate starts with a signed-in user.
        repository.emitAuthStateSeal(AuthState.Authenticated(SeldaroUser(id = "u1", name = "Ann")))
        // Holds every retrieve open until the test completes it.
        val reply = CompletableDeferred<Unit>()
        var retrieves = 0
        val handlers = object : ProfileGateHandlers {
            override suspend fun create(request: CreatePlatformProfileRequest) =
                Result.success(PlatformProfileResponse(profileComplete = true))

            // Counts the call before suspending, so the test can tell the retrieve has started
            // while it is still pending.
            override suspend fun retrieve(request: RetrievePlatformProfileRequest): Result<PlatformProfileResponse> {
                retrieves++
                reply.await()
                return Result.success(PlatformProfileResponse(profileComplete = true))
            }
        }
        rule.setContent {
            ProfileGate(appId = "app", enabled = true, handlers = handlers, loading = { Text("Loading") }) {
                Text("Home")
            }
        }
        rule.waitUntil { retrieves == 1 }
        // While the retrieve is pending, only the loading content shows.
        rule.onNodeWithText("Loading").assertExists()

        // A refreshed user arrives while the retrieve is still in flight.
        repository.emitAuthStateSeal(AuthState.Authenticated(SeldaroUser(id = "u1", name = "Ann B")))
        // Gives the gate time to react to the new auth state before the pending retrieve is
        // released.
        rule.waitForIdle()
        // Releases the reply; each retrieve suspended on it returns profileComplete true.
        reply.complete(Unit)

        // Home appears only once loading has ended, so this wait times out if the auth update left
        // the gate loading.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Home").fetchSemanticsNodes().isNotEmpty() }
    }
}
