/*
 * Turns a failed retrieve response into an error message on the repository.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse

internal suspend fun ComputeTemplateViewModel.emitRetrieveTemplateError(
    response: RetrieveComputeTemplateResponse?
) {
    // When the response is null, or its message is null, the fixed default text is used instead.
    val message = response?.message ?: "Failed to retrieve template"
    repository.emitError(message)
}
