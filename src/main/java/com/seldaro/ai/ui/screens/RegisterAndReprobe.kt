/*
 * Registers the MCP endpoint with one AI client, reports the outcome in a snackbar and, on
 * success, re-probes that client. Exceptions from the writer are logged and turned into a Failure,
 * so every path reaches the when. busyClients and statuses are shared state the caller reads to
 * render the list.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.seldaro.ai.integrations.AIClient
import com.seldaro.ai.integrations.AIClientConfigWriter
import com.seldaro.ai.integrations.AIClientDetector
import com.seldaro.ai.integrations.AIClientStatus
import com.seldaro.ai.integrations.RegisterResult
import com.seldaro.ai.platform.Logger

private suspend fun registerAndReprobe(
    writer: AIClientConfigWriter,
    client: AIClient,
    bearerToken: String,
    mcpUrl: String,
    exePath: String,
    busyClients: MutableState<Set<String>>,
    snackbar: SnackbarHostState,
    detector: AIClientDetector,
    statuses: MutableState<List<AIClientStatus>>,
) {
    val result = runCatching { writer.register(client, bearerToken, mcpUrl, exePath) }
        .getOrElse {
            Logger.e("IntegrationsScreen", "register() threw for ${client.id}", it)
            // A throwable without a message becomes "Unknown error".
            RegisterResult.Failure(it.message ?: "Unknown error")
        }
    // Cleared before showSnackbar, which suspends until the snackbar is dismissed, so the busy
    // state ends as soon as registration returns.
    busyClients.value = busyClients.value - client.id
    when (result) {
        is RegisterResult.Success -> {
            snackbar.showSnackbar("Added Nimbus Assistant to ${client.displayName}. ${result.restartHint}")
            // Refresh this client's status so the list reflects the new registration.
            runCatching {
                val updated = detector.detect(client)
                // Replaces only the entries whose client id matches; if none match, the list is
                // unchanged.
                statuses.value = statuses.value.map { if (it.client.id == updated.client.id) updated else it }
            }.onFailure {
                Logger.w("IntegrationsScreen", "Re-probe failed after register(${client.id})", it)
            }
        }
        is RegisterResult.Failure ->
            snackbar.showSnackbar("Couldn't add ${client.displayName}: ${result.reason}")
        RegisterResult.UnsupportedOnPlatform ->
            snackbar.showSnackbar("Not supported on this platform.")
    }
}
