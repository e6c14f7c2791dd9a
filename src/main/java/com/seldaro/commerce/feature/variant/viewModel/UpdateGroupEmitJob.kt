/*
 * Emits the group list with any group sharing updated's id replaced; with no match the list is
 * unchanged, yet completion still gets true.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.core.feature.variant.model.VariantGroup

internal suspend fun emitUpdatedGroup(
    model: ProductVariantViewModel,
    completion: (Boolean) -> Unit,
    updated: VariantGroup
) {
    val currentGroups = model.repository.allGroups.value
    model.repository.emitAllGroupsState(
        currentGroups.map { if (it.id == updated.id) updated else it }
    )
    completion(true)
}
