/*
 * Reports a failed marketplace listing to the repository's error channel. It uses the fixed
 * fallback text when the response or its message is null.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse

internal suspend fun ComputeTemplateViewModel.listMarketplaceTemplatesEmitError(
    response: ListComputeTemplatesResponse?,
) {
    repository.emitError(response?.message ?: "Failed to list marketplace templates")
}
