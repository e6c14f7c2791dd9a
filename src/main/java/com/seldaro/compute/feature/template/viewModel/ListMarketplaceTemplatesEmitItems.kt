/*
 * Passes the given items to the repository's marketplace templates stream without filtering or
 * reordering them. An empty list is passed on as it is.
 */
package com.seldaro.compute.feature.template.viewModel

import com.seldaro.compute.feature.template.model.ComputeTemplate

internal suspend fun ComputeTemplateViewModel.listMarketplaceTemplatesEmitItems(
    items: List<ComputeTemplate>,
) {
    repository.emitMarketplaceTemplates(items)
}
