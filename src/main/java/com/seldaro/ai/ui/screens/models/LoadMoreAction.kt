/*
 * Wraps the view model's loadMore call in a reusable no-argument function object.
 */
package com.seldaro.ai.ui.screens.models

import com.seldaro.ai.viewmodel.ModelCatalogViewModel

private class LoadMoreAction(private val viewModel: ModelCatalogViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.loadMore()
    }
}
