/*
 * Read-only view of tag state: the tag list and the selected banner tag.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.tag.model.Tag
import kotlinx.coroutines.flow.StateFlow

interface ITagRepository {
    val alltag: StateFlow<List<Tag>>
    val selectedBannerTag: StateFlow<Tag?>
}
