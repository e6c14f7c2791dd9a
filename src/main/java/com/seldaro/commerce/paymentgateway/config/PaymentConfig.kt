package com.seldaro.commerce.paymentgateway.config

import com.seldaro.commerce.paymentgateway.provider.PaymentProvider

/**
 * Shared state for payment module.
 */
object PaymentConfig {

    private val testPrefixes = listOf(
        "rzp_test_", "sk_test_", "pk_test_", "rk_test_", "whsec_test_",
        "TEST_", "PHONEPE_TEST_", "payu_test_", "TEST-AQ", "TEST-",
    )

    /** Global flag — true if active provider credentials are test/sandbox. */
    var isTestMode: Boolean = false

    /** Active provider. */
    var activeProvider: PaymentProvider? = null

    /**
     * Detect test mode from credentials by matching known test key prefixes (case-insensitive).
     * Keys shorter than 10 characters are never treated as test keys.
     */
    fun detectTestMode(apiKey: String): Boolean {
        // A key of exactly "rzp_test_" (9 characters) is still reported as live even though it
        // matches a prefix.
        if (apiKey.length < 10) return false
        return testPrefixes.any { apiKey.startsWith(it, ignoreCase = true) }
    }

    /** Reset to initial state. */
    fun reset() {
        // detectTestMode never sets isTestMode; callers assign it themselves.
        isTestMode = false
        activeProvider = null
    }
}
