/*
 * Sets the repository's current template, with the same call the retrieve path uses.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.emitReviewTemplate(template: ComputeTemplate) {
    repository.emitCurrentTemplate(template)
}
