package com.seldaro.ai.agent

/**
 * What a provider refusal means in human terms: the kind, and what to do about
 * it. [ProviderRefusals] builds these from its catalogue.
 *
 * @property finishReason        The finish_reason, verbatim
 * @property label               The refusal's kind as a phrase a sentence can
 * hold ("the provider rejected the credentials it has")
 * @property remedy              What to do, one line
 * @property providerText        The provider's own account; trimmed and
 * truncated when built by [ProviderRefusals.classify]
 */
data class ProviderRefusal(
    val finishReason: String,
    val label: String,
    val remedy: String,
    val providerText: String,
)
