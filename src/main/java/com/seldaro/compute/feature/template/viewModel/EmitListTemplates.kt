/*
 * Passes a loaded template list straight to the repository's emitAllTemplates without filtering or
 * copying it here.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.emitListTemplates(items: List<ComputeTemplate>) {
    repository.emitAllTemplates(items)
}
