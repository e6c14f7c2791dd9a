/*
 * Holds the in-memory tag list and the selected banner tag as StateFlows and exposes them to
 * observers as read-only views. Internal suspend emitters replace each value; clear() resets both
 * without suspending.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.tag.model.Tag
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * TagRepository — manages in-memory tag list state.
 */
class TagRepository : ITagRepository {

    // MARK: - Internal State

    private val _tagLiveData = MutableStateFlow<List<Tag>>(mutableListOf())
    private val _selectedBannerTagState = MutableStateFlow<Tag?>(null)

    // MARK: - Public Accessors

    override val alltag: StateFlow<List<Tag>> get() = _tagLiveData
    override val selectedBannerTag: StateFlow<Tag?> get() = _selectedBannerTagState
    // MARK: - Internal Mutators

    internal suspend fun emitTagLiveData(value: List<Tag>) { _tagLiveData.emit(value) }
    /**
     * StateFlow drops a value equal to the current one, so re-emitting the same tag notifies no
     * collector.
     */
    internal suspend fun emitSelectedBannerTagState(value: Tag?) { _selectedBannerTagState.emit(value) }

    // MARK: - State Reset

    fun clear() {
        _tagLiveData.value = mutableListOf()
        _selectedBannerTagState.value = null
    }
}
