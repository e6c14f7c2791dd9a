/*
 * Publishes a retrieved template as the repository's current template, the same call the review
 * path makes.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.emitRetrieveTemplate(template: ComputeTemplate) {
    repository.emitCurrentTemplate(template)
}
