/*
 * Publishes the template returned by submit-for-review as the repository's current template.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

/**
 * Emits submitted template
 */
internal suspend fun ComputeTemplateViewModel.emitSubmitForReviewTemplate(
    template: ComputeTemplate
) {
    repository.emitCurrentTemplate(template)
}
