/*
 * Classifies an app version as update-required, update-recommended or allowed by parsing version
 * strings into numeric parts and comparing them with the minimum first, then the optional
 * recommended version.
 */
package com.seldaro.core.feature.version

/**
 * Checks app version against minimum and recommended versions.
 *
 * - [GateResult.UpdateRequired] when `currentVersion < minVersion` → block the app.
 * - [GateResult.UpdateRecommended] when `currentVersion < recommendedVersion` → soft nudge.
 * - [GateResult.Allowed] otherwise.
 */
object VersionGate {

    suspend fun check(
        currentVersion: String,
        minVersion: String,
        recommendedVersion: String? = null
    ): GateResult {
        val current = parse(currentVersion)
        val min = parse(minVersion)
        if (compare(current, min) < 0) return GateResult.UpdateRequired
        if (recommendedVersion != null) {
            if (compare(current, parse(recommendedVersion)) < 0) return GateResult.UpdateRecommended
        }
        return GateResult.Allowed
    }

    private fun parse(raw: String): IntArray {
        // Drops surrounding whitespace and anything after '-' or '+', so "1.2.3-beta+7" compares
        // as 1.2.3.
        val core = raw.trim().substringBefore('-').substringBefore('+')
        require(core.isNotEmpty()) { "VersionGate: empty version string" }
        // Non-numeric parts become 0, so "1.x" parses as [1, 0].
        return core.split('.').map { it.toIntOrNull() ?: 0 }.toIntArray()
    }

    private fun compare(a: IntArray, b: IntArray): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            // Missing trailing parts count as 0, so 1.2 equals 1.2.0.
            val av = a.getOrElse(i) { 0 }
            val bv = b.getOrElse(i) { 0 }
            if (av != bv) return av.compareTo(bv)
        }
        return 0
    }
}
