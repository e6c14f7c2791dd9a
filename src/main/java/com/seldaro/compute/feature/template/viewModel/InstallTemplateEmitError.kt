/*
 * Sends a template-installation failure message to the repository's error channel.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse

internal suspend fun ComputeTemplateViewModel.installTemplateEmitError(response: RetrieveComputeTemplateResponse?) {
    // Falls back to the fixed text when the response or its message is null.
    repository.emitError(response?.message ?: "Failed to install template")
}
