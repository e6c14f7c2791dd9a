/*
 * Shows the caller's content only once the signed-in user's platform profile is complete, and
 * otherwise shows a full-screen name prompt. The collected auth state keys a LaunchedEffect that
 * runs resolveProfileGate once per authenticated session and fills the remembered name and gated
 * flags. Those flags choose between a loader, the prompt, and the content. submit creates the
 * profile from the typed name plus session user fields, and clears gated only when the reply
 * reports the profile complete. Signing out resets the flags so the next sign-in is checked again,
 * and resolveProfileGate lets the user through when the check fails but rethrows cancellation.
 */
package com.seldaro.ai.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.communication.userplatformprofile.network.UserPlatformProfileNetwork
import com.seldaro.core.feature.userplatformprofile.network.CreatePlatformProfileRequest
import com.seldaro.core.feature.userplatformprofile.network.RetrievePlatformProfileRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Log tag for the two warnings this file emits.
 */
private const val TAG = "AiProfileGate"

/**
 * Gates [content] behind a **name-only** profile collection. While the user is
 * authenticated, fetches their platform profile; if it isn't complete yet a
 * full-screen name prompt is shown instead of [content] until the profile is
 * created. The profile is re-checked on every sign-in (sign-out resets the gate
 * state).
 *
 * The name is submitted via `UserPlatformProfileNetwork.createAsync` with empty
 * other fields.
 */
@Composable
fun AiProfileGate(
    appId: String,
    enabled: Boolean = true,
    onSignOut: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Gate disabled → show the content directly.
    if (!enabled) {
        // Returning here skips collecting the auth state and creating any of the remembered gate
        // state below.
        content()
        return
    }

    val auth = AuthHandler.shared()
    // Collected as Compose state, so every emission recomposes and restarts the LaunchedEffect
    // keyed on it.
    val authState by auth.authState.collectAsState()

    val scope = rememberCoroutineScope()
    // checked marks that a check has started this session, checking drives the loader, gated
    // drives the prompt, and submitting blocks duplicate creates; all survive recomposition but
    // not removal from composition.
    var checked by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var gated by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        val n = name.trim()
        if (n.isBlank()) {
            error = "Please enter your name."
            return
        }
        // Checked after validation, so a blank name still gets its error while a request is in
        // flight, but no second create is started.
        if (submitting) return
        submitting = true
        error = null
        scope.launch {
            val result = try {
                val user = auth.sessionState.value?.user
                // Other fields come from the session user and become empty strings when it is
                // null; whatsapp falls back to mobile when blank (whatsapp " " with mobile "555"
                // sends "555"), and getOrNull turns a failed result into null.
                UserPlatformProfileNetwork.shared().createAsync(
                    CreatePlatformProfileRequest(
                        appId = appId,
                        name = n,
                        gender = 0,
                        address = user?.address.orEmpty(),
                        whatsapp = user?.whatsapp?.takeIf { it.isNotBlank() } ?: user?.mobile.orEmpty(),
                        deviceId = auth.deviceId,
                        fcmToken = user?.fcmToken.orEmpty(),
                    ),
                ).getOrNull()
            } catch (ce: CancellationException) {
                // Rethrown so a scope cancelled by leaving composition is not logged or shown as a
                // save error.
                throw ce
            } catch (t: Throwable) {
                Logger.w(TAG, "Profile create failed: ${t::class.simpleName}", t)
                null
            } finally {
                // Runs on success, failure and cancellation alike, so the field and button are
                // re-enabled in every case.
                submitting = false
            }
            // Only an explicit profileComplete of true lifts the gate; a null result or an
            // incomplete profile shows the server message if present, else the generic one.
            if (result?.profileComplete == true) {
                gated = false
            } else {
                error = result?.message ?: "Couldn't save your details. Please try again."
            }
        }
    }

    // Check whether the (just-authenticated) user's profile exists, once per session.
    LaunchedEffect(authState) {
        // Any state other than Authenticated or Unauthenticated leaves every flag as it is.
        when (authState) {
            is AuthState.Authenticated -> {
                // Set before the suspending check, so a later Authenticated emission in the same
                // session starts no second check once this one has finished.
                if (checked) return@LaunchedEffect
                checked = true
                checking = true
                try {
                    // A failed retrieve yields null and so false, which lets the user through the
                    // same way a thrown failure does in resolveProfileGate.
                    val check = resolveProfileGate(
                        loggedInName = { AuthHandler.shared().sessionState.value?.user?.name },
                        profileIncomplete = {
                            UserPlatformProfileNetwork.shared().retrieveAsync(RetrievePlatformProfileRequest(appId = appId)).getOrNull()
                                ?.let { !it.profileComplete } ?: false
                        },
                        onFailure = { t -> Logger.w(TAG, "Profile check failed; letting the user through: ${t::class.simpleName}", t) },
                    )
                    // Prefills the prompt with the session user's name, or an empty string, so the
                    // user can just confirm it.
                    name = check.name
                    gated = check.gated
                } catch (ce: CancellationException) {
                    // A check cancelled by a restarted effect never finished, so the restarted
                    // effect runs it again.
                    checked = false
                    throw ce
                } finally {
                    // Clears the loader whether the check finished or was cancelled.
                    checking = false
                }
            }
            is AuthState.Unauthenticated -> {
                // Reset so whoever signs in next is re-checked from a clean slate.
                checked = false
                // name is not cleared here; the next completed check overwrites it.
                checking = false
                gated = false
                submitting = false
                error = null
            }
            else -> Unit
        }
    }

    // Loading takes priority over the prompt, and any state other than Authenticated falls through
    // to content.
    val isAuthed = authState is AuthState.Authenticated
    when {
        isAuthed && checking -> Box(
            modifier = Modifier.fillMaxSize().background(AiTheme.colors.canvas),
            contentAlignment = Alignment.Center,
        ) { LoadingState() }

        isAuthed && gated -> Box(
            modifier = Modifier.fillMaxSize().background(AiTheme.colors.canvas),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn caps the incoming width at 440dp before fillMaxWidth takes 92% of it: a
            // 600dp screen gives about 405dp, and a 360dp screen gives about 331dp.
            PanelCard(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(0.92f),
                contentPadding = PaddingValues(28.dp),
            ) {
                // Scrolling keeps the button reachable when the keyboard or a short screen leaves
                // too little height.
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    SeldaroLogoMark(size = 36.dp)
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = "Tell us your name",
                        style = AiTheme.type.title,
                        color = AiTheme.colors.textPrimary,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "This is how you'll appear across Seldaro AI.",
                        style = AiTheme.type.body,
                        color = AiTheme.colors.textSecondary,
                        textAlign = TextAlign.Center,
                    )

                    Spacer(Modifier.height(AiSpacing.xl))
                    // Editing clears any error, so a stale message disappears as soon as the user
                    // retypes.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it; error = null },
                        modifier = Modifier.fillMaxWidth().testTag("ai.profilegate.name.field"),
                        enabled = !submitting,
                        label = { Text("Name") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        singleLine = true,
                        shape = RoundedCornerShape(AiRadius.md),
                    )

                    Spacer(Modifier.height(AiSpacing.xl))
                    // Whitespace-only input counts as blank, so the button stays disabled until a
                    // real character is typed.
                    PrimaryButton(
                        text = "Continue",
                        onClick = { submit() },
                        modifier = Modifier.fillMaxWidth().testTag("ai.profilegate.name.submit"),
                        enabled = !submitting && name.isNotBlank(),
                        loading = submitting,
                    )
                    // The banner shows only while error is non-null, and dismissing it just clears
                    // the message.
                    error?.let { msg ->
                        Spacer(Modifier.height(AiSpacing.md))
                        ErrorBanner(
                            message = msg,
                            modifier = Modifier.fillMaxWidth(),
                            onDismiss = { error = null },
                        )
                    }

                    // The sign-out button appears only when the caller supplies a callback, and is
                    // passed through unchanged.
                    if (onSignOut != null) {
                        Spacer(Modifier.height(AiSpacing.md))
                        GhostButton(
                            text = "Sign out",
                            onClick = onSignOut,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }

        else -> content()
    }
}

/**
 * The profile-check decision: a failed check does NOT gate the user out, it is
 * reported through [onFailure] and the user is let through.
 */
internal suspend fun resolveProfileGate(
    loggedInName: () -> String?,
    profileIncomplete: suspend () -> Boolean,
    onFailure: (Throwable) -> Unit = {},
): ProfileGateCheck {
    // Declared outside the try so the catch can return a name that was already read. For example,
    // if loggedInName gives "Sam" and profileIncomplete throws, the result is name "Sam" with
    // gated false.
    var name = ""
    return try {
        name = loggedInName().orEmpty()
        // gated is exactly the profileIncomplete answer, so true shows the prompt.
        ProfileGateCheck(name = name, gated = profileIncomplete())
    } catch (ce: CancellationException) {
        // Cancellation is propagated, not treated as a failed check.
        throw ce
    } catch (t: Throwable) {
        // onFailure runs before the fallback is built, so a throwing onFailure escapes this
        // function instead of letting the user through.
        onFailure(t)
        ProfileGateCheck(name = name, gated = false)
    }
}
