/*
 * Runs one scan through refreshAll, forwarding the detector together with the loading, error
 * banner, status list and last-scan-time states it should update.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.integrations.AIClientDetector
import com.seldaro.ai.integrations.AIClientStatus

private suspend fun scanCoroutine5(
    detector: AIClientDetector,
    loading: MutableState<Boolean>,
    errorBanner: MutableState<String?>,
    statuses: MutableState<List<AIClientStatus>>,
    lastScanAt: MutableState<Long>,
) {
    refreshAll(detector, loading, errorBanner, statuses, lastScanAt)
}
