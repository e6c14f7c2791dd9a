package com.seldaro.core.viewModel

/**
 * Identifies the tenant ([appId]) that scoped state belongs to.
 */
data class TenantKey(val appId: String)
