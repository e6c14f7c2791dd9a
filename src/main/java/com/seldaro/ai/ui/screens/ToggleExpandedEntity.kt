/*
 * Click handler for an entity row: clicking the entry that is already expanded resets the shared
 * id to null, and otherwise sets it to that entry's id.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.KgEntity

/** Lambda-class for the KG entity click handler. */
internal class ToggleExpandedEntity(
    private val entry: KgEntity,
    private val expandedId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        expandedId.value = if (expandedId.value == entry.id) null else entry.id
    }
}
