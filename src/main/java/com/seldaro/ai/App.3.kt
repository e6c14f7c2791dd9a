package com.seldaro.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.auth.AuthScreen
import com.seldaro.ai.ui.auth.AuthSession
import com.seldaro.ai.ui.auth.AuthUiConfig
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.network.AppJson

/**
 * Shows the sign-in screen. Once the user signs in, the session is saved to [storage]
 * and [onAuthenticated] is called.
 */
@Composable
private fun AuthGate(
    storage: CredentialStorage,
    config: AuthUiConfig,
    onAuthenticated: (AuthSession) -> Unit,
) {
    // A centered card of bounded width and height on a full-screen background.
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(0.9f)
                    .widthIn(max = 480.dp)
                    .fillMaxHeight(0.9f)
                    .heightIn(max = 700.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The tokens and user id are written before onAuthenticated runs, so the callback can
            // rely on them already being in storage. Anything thrown while reading the auth state
            // or encoding the user is swallowed by runCatching and never stops onAuthenticated
            // from being called. If the shared state is not Authenticated at this moment,
            // "user_json" is not written at all. Errors reported by AuthScreen are only logged and
            // leave the user on this screen.
            AuthScreen(
                onAuthenticated = { session ->
                    storage.set("access_token", session.accessToken)
                    storage.set("refresh_token", session.refreshToken)
                    storage.set("user_id", session.userId)
                    // Best effort: cache the signed-in user's profile if it is available.
                    runCatching {
                        (AuthHandler.shared().authState.value as? AuthState.Authenticated)
                            ?.user
                            ?.let { user ->
                                storage.set(
                                    "user_json",
                                    AppJson.json.encodeToString(
                                        SeldaroUser.serializer(),
                                        user,
                                    ),
                                )
                            }
                    }
                    onAuthenticated(session)
                },
                onError = { msg ->
                    Logger.e("AuthGate", "AuthScreen reported error: $msg")
                },
                config = config,
            )
        }
    }
}
