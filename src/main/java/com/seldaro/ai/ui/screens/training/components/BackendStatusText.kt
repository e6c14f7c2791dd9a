package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.BackendInfo
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.ui.components.AiStatus

/**
 * How each training backend is reported in Settings — display only. The
 * host's flags are mapped to a badge and a line saying what is missing and
 * what to do next. A verification flag the host did not send never counts
 * as success.
 */
internal object BackendStatusText {
    /**
     * Availability is checked first, so an unavailable backend stays Neutral whatever its verified
     * flag says. A verified flag the host left out counts as Warning, never Success.
     */
    fun status(b: BackendInfo): AiStatus = when {
        !b.available -> AiStatus.Neutral
        b.verified == true -> AiStatus.Success
        else -> AiStatus.Warning
    }

    fun label(b: BackendInfo): String = when {
        !b.available -> "unavailable"
        b.verified == true -> "verified"
        // Only an explicit false reads "unverified"; a missing flag reads "not probed".
        b.verified == false -> "unverified"
        else -> "not probed"
    }

    /**
     * The host's reason when it sent one; otherwise a neutral fallback for an
     * unavailable backend, or a hint to run setup when the backend is
     * available but not verified.
     */
    fun reason(b: BackendInfo): String? {
        // The host's own reason wins in every state, including verified.
        b.reason?.let { return it }
        return if (!b.available) {
            "no reason reported by the host"
        } else if (b.verified == true) {
            // A verified, available backend has nothing missing, so it gets no line.
            null
        } else {
            "its micro-train has not passed on this host yet — run Set up training"
        }
    }

    /** The roll-up line and badge for the runtime's provisioning state. */
    fun runtime(report: CapabilityReport): Pair<String, AiStatus> {
        val r = report.runtime
        // Gives " · <profile>" or an empty string. Unknown or missing states fall to "not set up"
        // with no profile.
        val profile = r.profile?.let { " · $it" }.orEmpty()
        return when (r.state) {
            "failed" -> "runtime setup failed$profile" to AiStatus.Danger
            "stale" -> "runtime needs re-verification$profile" to AiStatus.Warning
            "ready" -> "runtime ready$profile" to AiStatus.Success
            "provisioning" -> "runtime setting up$profile" to AiStatus.Info
            else -> "runtime not set up" to AiStatus.Warning
        }
    }
}
