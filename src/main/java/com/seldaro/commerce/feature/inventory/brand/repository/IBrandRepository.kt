/*
 * Read-only view of brand state: two brand lists plus the banner-selected brand and the edited
 * brand, each as a StateFlow.
 */
package com.seldaro.commerce.feature.inventory.brand.repository

import com.seldaro.core.feature.inventory.brand.model.Brand
import kotlinx.coroutines.flow.StateFlow

interface IBrandRepository {
    val brands: StateFlow<List<Brand>>
    val allBrand: StateFlow<List<Brand>>
    val selectedBannerBrand: StateFlow<Brand?>
    val editBrand: StateFlow<Brand?>
}
