package com.seldaro.ui.component.profilegate

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest

import kotlinx.coroutines.launch

/**
 * Headless (theme-agnostic) profile-complete gate.
 *
 * 1. Flag: nothing is enforced unless the caller opts in via [enabled].
 * 2. Login-time retrieve: on an AUTHENTICATED transition it starts the headless check
 *    ([ProfileGateHandlers.retrieve]). The [loading] slot shows while the request is in flight;
 *    `profileComplete == false` reveals the Basic Info form.
 * 3. Mandatory submit: the form cannot be dismissed — submissions go to
 *    [ProfileGateHandlers.create], and until it resolves with `profileComplete == true`
 *    the consumer's content never renders.
 *
 * The form itself is a consumer-supplied slot ([basicInfoForm]); this composable owns only the
 * retrieve → form → complete state machine.
 */
@Composable
fun ProfileGate(
    appId: String,
    enabled: Boolean,
    handlers: ProfileGateHandlers,
    fieldSpec: BasicInfoFieldSpec = BasicInfoFieldSpec(),
    loading: @Composable () -> Unit = { DefaultGateLoading() },
    basicInfoForm: @Composable (
        spec: BasicInfoFieldSpec,
        initial: BasicInfoPrefill,
        submitting: Boolean,
        error: String?,
        onSubmit: (BasicInfoInput) -> Unit,
    ) -> Unit = { _, _, _, _, _ -> },
    onEvent: (ProfileGateEvent) -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Flag off: no retrieve, no state, content straight through.
    if (!enabled) {
        // Returning before any remember call means turning the flag off drops all gate state, so
        // switching it back on retrieves again.
        content()
        return
    }

    val authState by AuthHandler.shared().authState.collectAsState()
    val scope = rememberCoroutineScope()

    var checked by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var gated by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(authState) {
        when (authState) {
            // Unauthenticated: reset the gate; no retrieve runs, no prompt.
            is AuthState.Unauthenticated -> {
                // Clearing checked makes the next sign-in run a fresh retrieve.
                checked = false
                checking = false
                gated = false
                submitting = false
                error = null
                onEvent(ProfileGateEvent.SIGNED_OUT)
            }
            is AuthState.Authenticated -> {
                onEvent(ProfileGateEvent.AUTHENTICATED)
                // Retrieve once per auth session.
                if (checked && !checking) return@LaunchedEffect
                // Set before the suspending retrieve; a restart while the request is in flight
                // cancels it, so the check runs again here.
                checked = true
                checking = true

                // Headless check; a failed or absent retrieve leaves the gate open.
                val response = handlers.retrieve(RetrievePlatformProfileRequest(appId)).getOrNull()

                // Only a successful response with profileComplete false gates; a null from a
                // failed call leaves content visible.
                gated = response != null && !response.profileComplete
                checking = false
                if (gated) {
                    onEvent(ProfileGateEvent.GATED)
                }
            }
            else -> Unit
        }
    }

    when {
        // Loading takes priority, so the form never shows while a retrieve is in flight.
        authState is AuthState.Authenticated && checking -> loading()
        authState is AuthState.Authenticated && gated -> {
            val user = AuthHandler.shared().getLoggedInUser()
            // Pre-fill from the logged-in user. WhatsApp falls back to mobile when blank.
            val prefill = BasicInfoPrefill(
                name = user?.name ?: "",
                whatsapp = user?.whatsapp?.takeIf { it.isNotBlank() } ?: (user?.mobile ?: ""),
                address = user?.address ?: "",
            )

            val onSubmit = { input: BasicInfoInput ->
                if (!submitting) {
                    submitting = true
                    error = null
                    // This scope is tied to the composition, so leaving it cancels a pending
                    // create.
                    scope.launch {
                        val request = CreatePlatformProfileRequest(
                            appId = appId,
                            name = input.name.trim(),
                            businessTypeId = input.businessTypeId,
                            jobTypeId = input.jobTypeId,
                            jobTypeName = input.jobTypeName,
                            address = input.address.trim(),
                            gender = input.gender,
                            whatsapp = input.whatsapp.trim(),
                            deviceId = AuthHandler.shared().deviceId,
                            fcmToken = user?.fcmToken ?: "",
                        )
                        val response = handlers.create(request).getOrNull()
                        // Cleared before branching so the form is re-enabled whether the save
                        // succeeded or failed.
                        submitting = false
                        if (response != null && response.profileComplete) {
                            // A complete profile lifts the gate and releases the consumer content.
                            gated = false
                            onEvent(ProfileGateEvent.COMPLETED)
                        } else {
                            // A response that is not complete keeps the gate closed; the server
                            // message is shown when present, else the fixed text.
                            error = response?.message ?: "Couldn't save your details. Please try again."
                        }
                    }
                }
            }

            basicInfoForm(fieldSpec, prefill, submitting, error, onSubmit)
        }
        else -> content()
    }
}

@Composable
internal fun DefaultGateLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}
