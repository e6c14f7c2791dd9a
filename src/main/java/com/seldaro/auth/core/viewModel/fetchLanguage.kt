/*
 * Downloads the localization for a language code, saves it as JSON under the "Localization" key in
 * UserDefaults, then emits it through the repository. A missing payload with a SUCCESS status is
 * an expected case and is only logged at debug level; any other outcome, including a failed call,
 * only logs a warning. Errors are logged rather than thrown, except coroutine cancellation, which
 * is rethrown.
 */
package com.seldaro.auth.core.viewModel

import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.core.constant.ResponseStatus
import com.seldaro.core.feature.auth.network.LanguageRequest
import com.seldaro.core.feature.locale.Localization
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.store.UserDefaults

import java.util.concurrent.CancellationException

suspend fun AuthViewModel.fetchLanguage(request: LanguageRequest, code: String) {
    val network = try {
        AuthNetwork.shared()
    } catch (e: Throwable) {
        // Rethrown so that cancelling the coroutine is not swallowed as a setup failure.
        if (e is CancellationException) throw e
        SeldaroLogger.e("AuthViewModel", "downloadLanguage: DI not ready — ${e.message}")
        return
    }
    // getOrNull turns a failed call into null, which skips the payload branch and, with a null
    // status, ends in the warning branch.
    val resolved = network.retrieveLanguageAsync(request).getOrNull()
    val serverLocalization = resolved?.payload
    if (serverLocalization != null) {
        try {
            UserDefaults.shared().store(
                "Localization",
                jsonDecoder.encodeToString(Localization.serializer(), serverLocalization)
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("AuthViewModel", "downloadLanguage: Failed to persist localization — ${e.message}")
            // Returning here means the repository only receives localization that was stored.
            return
        }
        repository.emitLocalization(serverLocalization)
    } else if (resolved?.status.equals(ResponseStatus.SUCCESS.value, ignoreCase = true)) {
        // The network call succeeded but there is no localization for this
        // code — that is not an error. The app keeps its bundled strings,
        // so there is nothing to persist.
        SeldaroLogger.d("AuthViewModel", "downloadLanguage: no server localization for code '$code'; keeping the bundled strings")
    } else {
        SeldaroLogger.w("AuthViewModel", "downloadLanguage: failed to retrieve language for code '$code'")
    }
}
