/*
 * Turns a failed list-templates response into an error message on the repository.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse

internal suspend fun ComputeTemplateViewModel.emitListTemplatesError(response: ListComputeTemplatesResponse?) {
    // When the response is null, or its message is null, the fixed default text is used instead.
    val message = response?.message ?: "Failed to list templates"
    repository.emitError(message)
}
