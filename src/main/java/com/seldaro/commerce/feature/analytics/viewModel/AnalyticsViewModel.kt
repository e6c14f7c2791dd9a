/*
 * Loads a business's analytics over the network and exposes the result, a refresh flag and an
 * error message as state flows. fetchAnalytics raises the flag and clears the error, then launches
 * a coroutine. In that coroutine, the response callback either stores the payload or records an
 * error, and each handled outcome lowers the flag again.
 */
package com.seldaro.commerce.feature.analytics.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.analytics.network.AnalyticsNetwork
import com.seldaro.core.feature.analytics.network.AnalyticsPayload
import com.seldaro.core.feature.analytics.network.RetrieveAnalyticsRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable

/**
 * Holds the analytics payload for a business; the payload survives in the saved state
 * under the "analytics" key.
 */
class AnalyticsViewModel(savedState: SeldaroSavedState = SeldaroSavedState.inMemory()) : AppViewModel(savedState) {

    private val _analytics = savedState.asMutableStateFlowNullable<AnalyticsPayload?>(
        "analytics",
        AnalyticsPayload.serializer().nullable,
        null,
    )
    val analytics: StateFlow<AnalyticsPayload?> = _analytics

    /**
     * Neither this flow nor the error flow is kept in saved state, so unlike analytics both start
     * fresh when the view model is recreated.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /// Loads analytics for the given business; an empty business id is a no-op.
    fun fetchAnalytics(businessId: String, startDate: Long? = null, endDate: Long? = null) {
        if (businessId.isEmpty()) return
        // These are set before launching so observers see the refresh and lose the old error at
        // once. A second call while one is running launches another request, and whichever
        // finishes first lowers the flag.
        _isRefreshing.value = true
        _errorMessage.value = null
        scope.launch {
            try {
                AnalyticsNetwork.shared().retrieve(
                    RetrieveAnalyticsRequest(businessId, startDate, endDate),
                ) { response ->
                    if (response?.payload != null) {
                        _analytics.value = response.payload
                    } else {
                        // When the payload is missing, the previous analytics stay in place and
                        // only the error text changes.
                        _errorMessage.value = response?.message ?: "Failed to load analytics"
                        SeldaroLogger.w(TAG, "fetchAnalytics returned null payload")
                    }
                    _isRefreshing.value = false
                }
            } catch (e: CancellationException) {
                // Rethrown so the coroutine's cancellation is not swallowed by the Throwable
                // handler below.
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "fetchAnalytics failed: ${e.message}", e)
                _errorMessage.value = e.message ?: "Failed to load analytics"
                _isRefreshing.value = false
            }
        }
    }

    companion object {
        private const val TAG = "AnalyticsViewModel"
    }
}
