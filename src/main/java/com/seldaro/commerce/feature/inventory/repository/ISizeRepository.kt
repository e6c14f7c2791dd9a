/*
 * Read-only view of size state: the size list and the selected banner size.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.size.model.Size
import kotlinx.coroutines.flow.StateFlow

interface ISizeRepository {
    val allSize: StateFlow<List<Size>>
    val selectedBannerSize: StateFlow<Size?>
}
