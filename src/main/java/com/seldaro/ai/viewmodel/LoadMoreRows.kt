/*
 * Appends the source's next result page, skipping rows already shown by id, and clears the loading
 * flag.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.ai.catalog.ModelSource
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.BrowseState

private suspend fun ModelCatalogViewModel.loadMoreRows(current: BrowseState.Results, source: ModelSource) {
    val nextPage = current.page + 1
    val more = source.search(_query.value, _taskFilter.value, nextPage)
    val seen = current.rows.mapTo(LinkedHashSet()) { it.id }
    // Example: shown ids a,b; the page returns b,c; only c is appended.
    val added = more.filterNot { it.id in seen }
    _browse.value = current.copy(rows = current.rows + added, loadingMore = false, page = nextPage, exhausted = more.isEmpty())
}
