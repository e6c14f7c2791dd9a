package com.seldaro.core.app

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.navigation.NavigationHandler
import com.seldaro.core.network.AppJson
import com.seldaro.core.state.SeldaroSavedState
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * Base class for view models.
 *
 * Owns a background [scope] and a lazily created [mainScope] on the main
 * dispatcher; both are cancelled in [onCleared], which also releases the
 * write-through of [savedState].
 */
open class AppViewModel(
    val savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) {

    val jsonDecoder: Json = AppJson.json

    /**
     * Shared repository holding app-wide state such as the loading flag and zip code.
     */
    private val appRepository = AppStateHandler.shared().repository

    /**
     * Logs uncaught coroutine failures, tagged with the concrete view model's class name.
     */
    private val exceptionHandler: CoroutineExceptionHandler = SeldaroScope.loggingExceptionHandler(
        this::class.simpleName ?: "AppViewModel",
    )

    /**
     * Background coroutine scope of this view model.
     */
    val scope: CoroutineScope = SeldaroScope.create(exceptionHandler)

    // Main-dispatcher scope; registered only while [scope] is still active, otherwise created already cancelled.
    private val mainScopeDelegate = lazy {
        // SupervisorJob keeps one failed child from cancelling its siblings; failures go to the
        // same handler as scope.
        val main = CoroutineScope(SupervisorJob() + Dispatchers.Main + exceptionHandler)
        // Once onCleared has run, handing back a cancelled scope means later launches on mainScope
        // never start.
        if (scope.isActive) {
            SeldaroScope.register(main)
        } else {
            main.cancel()
            main
        }
    }

    val mainScope: CoroutineScope by mainScopeDelegate

    open val isLoading: StateFlow<Boolean> get() = appRepository.isLoading

    open fun changeSearchQuery(value: String) {}

    open fun performSearch(value: String) {}

    fun setZipCode(value: String) {
        appRepository.setZipCode(value)
    }

    val zipCode: StateFlow<String> get() = appRepository.zipCode

    /**
     * The loading flag lives in the shared repository, so this affects every view model.
     */
    fun startLoading() {
        appRepository.setIsLoading(true)
    }

    /**
     * Clears the shared flag even if another view model started loading.
     */
    fun stopLoading() {
        appRepository.setIsLoading(false)
    }

    /**
     * Whole seconds since the Unix epoch; any fraction is dropped, e.g. 12.9 s gives 12.
     */
    val timeStamp: Long get() = Clock.System.now().epochSeconds

    open fun onCleared() {
        scope.cancel()
        // Checking isInitialized avoids creating the main scope only to cancel it.
        if (mainScopeDelegate.isInitialized()) mainScope.cancel()
        savedState.releaseWriteThrough()
    }

    companion object {
        /** App-wide navigation handler. */
        @Volatile
        var navigationHandler: NavigationHandler? = null
    }
}
