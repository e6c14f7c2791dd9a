package com.seldaro.core.app

/**
 * Provides access to the shared [AppRepository].
 */
interface IAppStateHandler {
    /**
     * Exposes the concrete AppRepository, so callers reach its setters directly.
     */
    val repository: AppRepository
}
