/*
 * Builds a Hugging Face Hub lookup from the HTTP client and credential storage that Koin provides,
 * and adds small private helpers that read or replace Compose state values. Each lookup builds the
 * model-info URL, attaches whatever auth headers apply, and turns any non-2xx reply or unreadable
 * body into an IllegalStateException with a user-facing message. A successful call therefore
 * always returns parsed model info.
 */
package com.seldaro.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.seldaro.ai.engine.HuggingFaceAuth
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.ui.profile.AppAppearance
import com.seldaro.ai.viewmodel.HubLookup
import com.seldaro.ai.viewmodel.HubModelInfo
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import org.koin.mp.KoinPlatformTools

/**
 * Remembers a Hub lookup built on the Koin-provided HTTP client, sending the stored Hugging Face
 * token when one is saved. Null when no HTTP client is registered.
 */
@Composable
internal fun rememberHubLookup(): HubLookup? =
    remember {
        // Any failure to resolve the client, such as Koin not being started or having no binding,
        // becomes null and makes the whole remembered value null. Because remember has no keys,
        // this runs once and is not retried later.
        val http = runCatching { KoinPlatformTools.defaultContext().get().get<HttpClient>() }.getOrNull()
            ?: return@remember null
        // A missing credential store is tolerated, so lookups still run, just without a token.
        val credentials = runCatching { KoinPlatformTools.defaultContext().get().get<CredentialStorage>() }.getOrNull()
        object : HubLookup {
            override suspend fun lookup(repoId: String, revision: String): HubModelInfo {
                val url = HubModelInfo.url(repoId, revision)
                val response = http.get(url) {
                    // The token is read on every call, so a token saved after this lookup was
                    // remembered is used on the next resolve.
                    HuggingFaceAuth.headersFor(url, credentials?.get("huggingface_token"))
                        .forEach { (name, value) -> header(name, value) }
                }
                // Any status outside 2xx ends the call here. For example, a 500 reaches the else
                // branch and reports "HTTP 500".
                if (response.status.value !in 200..299) {
                    throw when (response.status.value) {
                        // Both auth refusals share one message that sends the user to the token
                        // field.
                        401, 403 -> IllegalStateException(
                            "The Hub refused $repoId: it is private or gated. " +
                                "Add a Hugging Face token below, then resolve again.",
                        )
                        404 -> IllegalStateException(
                            "No repo $repoId at revision $revision on the Hub.",
                        )
                        else -> IllegalStateException(
                            "The Hub answered HTTP ${response.status.value} for $repoId.",
                        )
                    }
                }
                // A body that parse cannot read is reported as an error rather than returned as
                // null.
                return HubModelInfo.parse(repoId, response.bodyAsText())
                    ?: throw IllegalStateException("The Hub's answer for $repoId could not be read.")
            }
        }
    }

// Accessors for the state held by the composables in this file.
private fun setAppearance(target: MutableState<AppAppearance>, value: AppAppearance) {
    // The whole value is replaced, so anything reading this state picks up the new object.
    target.value = value
}

private fun currentBackStackEntry(target: State<NavBackStackEntry?>): NavBackStackEntry? =
    target.value

private fun readHealthSnapshot(target: State<ServerHealthSnapshot>): ServerHealthSnapshot =
    target.value

private fun readTrainingTargets(target: State<List<TrainingTarget>>): List<TrainingTarget> =
    target.value

private fun setStringList(target: MutableState<List<String>>, value: List<String>) {
    target.value = value
}

private fun setFlagMap(target: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) {
    target.value = value
}

private fun setLongValue(target: MutableState<Long?>, value: Long?) {
    // Null is stored as-is, which clears the value.
    target.value = value
}

private fun readFlag(target: State<Boolean>): Boolean =
    target.value

private fun readLong(target: State<Long?>): Long? =
    target.value

private fun readInt(target: State<Int>): Int =
    target.value

private fun readDirectories(target: State<List<IndexedDirectory>>): List<IndexedDirectory> =
    target.value

private fun readOtherFlag(target: State<Boolean>): Boolean =
    target.value

private fun readFirstIndex(target: State<Int>): Int =
    target.value

private fun readSecondIndex(target: State<Int>): Int =
    target.value

private fun readHealth(target: State<ServerHealthSnapshot>): ServerHealthSnapshot =
    target.value

/**
 * Both halves are replaced together, so changing only the Int still needs a new Pair that carries
 * the old String.
 */
private fun setPair(target: MutableState<Pair<String, Int>>, value: Pair<String, Int>) {
    target.value = value
}

// Default value of LocalIsAuthenticated.
private fun localIsAuthenticatedDefault(): Boolean = false
