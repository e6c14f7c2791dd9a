package com.seldaro.ai

/**
 * Pure comparison of the linked version against the min/recommended
 * thresholds. Versions are compared as dot-separated integer components
 * (e.g. "1.4.2" vs "1.4.0"); missing components are treated as 0,
 * non-numeric ones are dropped.
 */
internal object VersionGate {

    /**
     * Sign of the first differing component decides, compared numerically: "1.10" vs "1.9" gives
     * 1, and "1.4" vs "1.4.0" gives 0.
     */
    private fun compareSemver(a: String, b: String): Int {
        val aParts = a.split(".").mapNotNull { it.toIntOrNull() }
        val bParts = b.split(".").mapNotNull { it.toIntOrNull() }
        val maxLen = maxOf(aParts.size, bParts.size)
        for (i in 0 until maxLen) {
            val aVal = aParts.getOrElse(i) { 0 }
            val bVal = bParts.getOrElse(i) { 0 }
            if (aVal != bVal) return aVal - bVal
        }
        return 0
    }

    fun check(
        currentVersion: String,
        minVersion: String,
        recommendedVersion: String?,
    ): GateResult {
        // The minimum is checked first, so UpdateRequired wins even when the recommended version
        // is also unmet.
        if (compareSemver(currentVersion, minVersion) < 0) {
            return GateResult.UpdateRequired
        }
        // A null recommendation skips this band entirely.
        recommendedVersion?.let {
            if (compareSemver(currentVersion, it) < 0) {
                return GateResult.UpdateRecommended
            }
        }
        return GateResult.Allowed
    }
}
