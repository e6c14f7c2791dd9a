package com.seldaro.commerce.feature.setup.network

/**
 * Setup network interface.
 *
 * Declares the contract for setup-specific HTTP operations.
 * Uses a callback pattern.
 */
interface ISetupNetwork {

    /**
     * Call the server setup sync endpoint.
     *
     * POST /api/setup/sync  (body: {})
     *
     * The response body is only checked for being non-blank — no payload fields are used.
     *
     * @param onResult Called with `true` on success, `false` on failure.
     */
    fun syncSetup(onResult: (Boolean) -> Unit)
}
