/*
 * Holds remembered approval grants in memory and refuses to store or match any key whose surface
 * fingerprint is blank. scopeKeyFor builds the scope part of a key: empty for a whole tool, the
 * parent directory for path grants, the lowercased host for host grants.
 */
package com.seldaro.ai.agent

class ApprovalGrantStore {

    private val granted = mutableSetOf<GrantKey>()

    val size: Int get() = granted.size

    fun isGranted(key: GrantKey): Boolean {
        // A blank fingerprint never counts as granted, even if such a key were somehow present.
        if (key.surfaceFingerprint.isBlank()) return false
        return key in granted
    }

    fun remember(key: GrantKey) {
        if (key.surfaceFingerprint.isBlank()) return
        granted += key
    }

    fun forgetSurface(surfaceFingerprint: String) {
        granted.removeAll { it.surfaceFingerprint == surfaceFingerprint }
    }

    companion object {

        fun scopeKeyFor(
            scope: GrantScope,
            path: String? = null,
            host: String? = null,
        ): String = when (scope) {
            GrantScope.ProviderTool -> ""
            GrantScope.ProviderToolPath ->
                path?.let { directoryOf(it) }
                    ?: NO_SCOPE_VALUE
            GrantScope.ProviderToolHost ->
                host?.lowercase()
                    ?: NO_SCOPE_VALUE
        }

        private fun directoryOf(path: String): String {
            val trimmed = path.trimEnd('/')
            val idx = trimmed.lastIndexOf('/')
            // "/a/b/c.txt" gives "/a/b"; "/a/" trims to "/a", idx is 0, so "/".
            return if (idx <= 0) "/" else trimmed.substring(0, idx)
        }

        const val NO_SCOPE_VALUE = "\u0000none"
    }
}
