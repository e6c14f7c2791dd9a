package com.seldaro.core.app

import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for the app repository.
 */
interface IAppRepository {
    /**
     * Read-only view; this interface declares no setters for either flow.
     */
    val zipCode: StateFlow<String>

    val isLoading:StateFlow<Boolean>
}
