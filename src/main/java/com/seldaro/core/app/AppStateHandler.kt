/*
 * Gives access to the app repository through a handler that, like the repository, comes from the
 * Koin root scope.
 */
package com.seldaro.core.app

import org.koin.mp.KoinPlatform

/**
 * Global application state handler.
 */
class AppStateHandler : IAppStateHandler {
  /**
   * Resolved at construction, so AppRepository must be registered in Koin before this handler is
   * created.
   */
  override val repository: AppRepository =
    KoinPlatform.getKoin().scopeRegistry.rootScope.get(AppRepository::class, null, null)
  companion object {
    fun shared(): AppStateHandler {
      return KoinPlatform.getKoin().scopeRegistry.rootScope.get(AppStateHandler::class, null, null)
    }
  }
}
