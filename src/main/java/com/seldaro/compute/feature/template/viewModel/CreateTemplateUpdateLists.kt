/*
 * Publishes a newly created template as the current one, then adds it to the front of the
 * repository's full template list.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.createTemplateUpdateLists(template: ComputeTemplate) {
    repository.emitCurrentTemplate(template)
    // Works on a mutable copy so the stored list is not changed in place. Index 0 puts the new
    // template first, so [a, b] becomes [t, a, b]. No duplicate check is made.
    val newAll = repository.allTemplates.value.toMutableList().apply {
        add(0, template)
    }
    repository.emitAllTemplates(newAll)
}
