package com.seldaro.core.feature.hosting.model

/**
 * The deployment environment names.
 */
object HostingEnv {
    const val DEV = "dev"
    const val QA = "qa"
    const val UAT = "uat"
    const val PROD = "prod"

    /** Canonical ordering, used to validate names. */
    val ALL: List<String> = listOf(DEV, QA, UAT, PROD)

    /**
     * Exact, case-sensitive match, so "Prod" or " prod" is rejected.
     */
    fun isValid(env: String): Boolean = env in ALL
}
