/*
 * Marks an installed template as the repository's current template and leaves the list of all
 * templates unchanged.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.installTemplateSetCurrent(template: ComputeTemplate) {
    repository.emitCurrentTemplate(template)
}
