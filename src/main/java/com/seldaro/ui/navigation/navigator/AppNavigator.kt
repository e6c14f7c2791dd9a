package com.seldaro.ui.navigation.navigator

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.core.navigation.NavOptions
import com.seldaro.core.navigation.NavigationHandler
import com.seldaro.core.navigation.Navigator
import com.seldaro.core.navigation.TypeSafeRoute

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.koin.mp.KoinPlatform

/**
 * Drives Jetpack Navigation Compose for the app: type-safe [navigate] / [pop] / [popTo] /
 * [clearTo] through a [TypeSafeNavigator], plus the string-route shims.
 *
 * [current] and [backStack] are a projection of the navigation stack, updated alongside
 * each navigation call.
 */
class AppNavigator : NavigationHandler, Navigator {

    /** Coroutine scope for background work. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Main-thread scope for UI navigation (Compose Multiplatform navigation). */
    val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ── Internal mutable state ────────────────────────────────────────────────
    private val _current = MutableStateFlow<TypeSafeRoute?>(null)
    private val _backStack = MutableStateFlow<List<TypeSafeRoute>>(emptyList())
    private val argsByRoute = mutableMapOf<String, NavArgs>()
    private val _latestArgsState = MutableStateFlow(NavArgs())

    // ── Public observable state (immutable view for consumers) ───────────────
    /** The top of [backStack] — what the user is actually looking at. */
    override val current: StateFlow<TypeSafeRoute?> = _current

    /** The entire navigation stack, bottom-up. Index 0 is the root; the last element is [current]. */
    override val backStack: StateFlow<List<TypeSafeRoute>> = _backStack

    /** The most recently published navigation args. */
    val latestArgs: StateFlow<NavArgs> = _latestArgsState

    companion object {
        private const val TAG = "AppNavigator"

        /** Compose Multiplatform NavController (set by the hosting activity/view). */
        var navigationController: NavHostController? = null

        /** The process-wide [AppNavigator], resolved from Koin. */
        fun shared(): AppNavigator = KoinPlatform.getKoin().get<AppNavigator>()
    }

    var authController: NavHostController? = null
    var homeTypeSafeRoute: TypeSafeRoute? = null
    var homeDestination: String = "business/home"
    var screenWidth: Dp = 400.dp
    var screenHeight: Dp = 600.dp

    /** Type-safe navigator for advanced navigation patterns. */
    var typeSafeNavigator: TypeSafeNavigator? = null
        private set

    /**
     * Each new instance registers itself with AppViewModel as soon as it is constructed.
     */
    init {
        // Register as the global navigation handler
        AppViewModel.navigationHandler = this
    }

    // ── Type-safe navigation ──────────────────────────────────────────────────

    override fun navigate(route: TypeSafeRoute, options: NavOptions): Boolean {
        // Taken before updateStateFor changes the projection, so onCopied can put back exactly
        // what was shown before this call.
        val snapshot = _backStack.value
        val tsn = typeSafeNavigator
        if (tsn == null) {
            SeldaroLogger.w(TAG, "Navigator not initialized - call setNavigationController() first")
            return false
        }
        updateStateFor(options, route)
        // Restores the projection to its state before this call
        val onCopied: () -> Unit = { _backStack.value = snapshot; _current.value = snapshot.lastOrNull() }
        when (options) {
            NavOptions.Default -> tsn.navigate(route, null, onCopied)
            NavOptions.Replace -> tsn.replace(route, onCopied)
            is NavOptions.ClearTo -> tsn.navigateAndClearBackStack(
                route, options.popTo, options.inclusive,
                options.singleTop, onCopied
            )
            NavOptions.ClearAll -> tsn.navigateAndClearAll(route, onCopied)
            NavOptions.SingleTop ->
                tsn.navigate(route, { launchSingleTop = true }, onCopied)
        }
        return true
    }

    override fun pop(): Boolean {
        val snapshot = _backStack.value
        val tsn = typeSafeNavigator
        if (tsn == null) {
            SeldaroLogger.w(TAG, "TypeSafeNavigator not initialized")
            return false
        }
        val moved = tsn.navigateBackReporting { _backStack.value = snapshot; _current.value = snapshot.lastOrNull() }
        // The projection shrinks only when the controller actually moved. Otherwise it stays as it
        // was.
        if (moved) dropProjectionTop()
        return moved
    }

    override fun popTo(route: TypeSafeRoute, inclusive: Boolean): Boolean {
        val snapshot = _backStack.value
        val tsn = typeSafeNavigator
        if (tsn == null) {
            SeldaroLogger.w(TAG, "TypeSafeNavigator not initialized")
            return false
        }
        val moved = tsn.navigateBackToReporting(route, inclusive) { _backStack.value = snapshot; _current.value = snapshot.lastOrNull() }
        if (moved) {
            // Trim the projection down to the last occurrence of [route]
            val list = _backStack.value
            val index = list.indexOfLast { it == route }  // last, not first - safe with duplicates
            // Example: trimming [A, B, A, C] to A gives [A, B] when inclusive and [A, B, A]
            // otherwise.
            if (index >= 0) {
                _backStack.value = if (inclusive) list.subList(0, index).toList()
                else list.subList(0, index + 1).toList()
                _current.value = _backStack.value.lastOrNull()
            }
        }
        return moved
    }

    /** Clears the whole stack and lands on [route], delivered as [NavOptions.ClearAll]. */
    override fun clearTo(route: TypeSafeRoute) {
        // The projection becomes just [route], matching what navigateAndClearAll leaves on the
        // controller.
        navigate(route, NavOptions.ClearAll)
    }

    /** Remove the top entry from the projection - called only when a pop actually happened. */
    private fun dropProjectionTop() {
        // On an empty projection dropLast leaves it empty and current becomes null.
        _backStack.value = _backStack.value.dropLast(1)
        _current.value = _backStack.value.lastOrNull()
    }

    private fun restoreProjection(list: List<TypeSafeRoute>) {
        _backStack.value = list
        _current.value = list.lastOrNull()
    }

    /** Applies the effect of [options] for [route] to the projected [backStack] and [current]. */
    private fun updateStateFor(options: NavOptions, route: TypeSafeRoute) {
        _backStack.value = when (options) {
            NavOptions.Default -> _backStack.value + route
            // On an empty projection dropLast(1) is empty, so Replace yields just [route].
            NavOptions.Replace -> _backStack.value.dropLast(1) + route
            is NavOptions.ClearTo -> {
                val list = _backStack.value
                // A popTo absent from the projection keeps the whole list and only appends route.
                // With singleTop, clearing [A, B] to A (not inclusive) for route A gives [A]
                // rather than [A, A].
                val index = list.indexOfLast { it == options.popTo }
                val dropped = if (index < 0) list
                else if (options.inclusive) list.subList(0, index)
                else list.subList(0, index + 1)
                if (options.singleTop && dropped.lastOrNull() == route) dropped.toList()
                else dropped.toList() + route
            }
            NavOptions.ClearAll -> listOf(route)
            // Mirrors launchSingleTop: a route equal to the current top is not pushed again.
            NavOptions.SingleTop ->
                if (_backStack.value.lastOrNull() == route) _backStack.value
                else _backStack.value + route
        }
        _current.value = _backStack.value.lastOrNull()
    }

    // ── Compose Multiplatform (Jetpack Navigation Compose) navigation ──────────────────
    override fun navigate(route: TypeSafeRoute) {
        navigate(route, NavOptions.Default)
    }

    /**
     * Navigate to [route] with a raw Jetpack Navigation Compose `navOptions` builder, for options
     * the [Navigator] contract leaves out.
     */
    fun navigate(route: TypeSafeRoute, builder: (NavOptionsBuilder.() -> Unit)?) {
        val tsn = typeSafeNavigator
        if (tsn != null) {
            // Unlike navigate(route, options), this leaves backStack and current untouched.
            tsn.navigate(route, builder)
        } else {
            SeldaroLogger.w(TAG, "TypeSafeNavigator not initialized - call setNavigationController() first")
        }
    }

    /** Navigate back, reporting whether it actually moved. */
    override fun navigateBackSafe(): Boolean {
        val tsn = typeSafeNavigator
        return if (tsn != null) {
            // backStack and current are not updated by this path.
            tsn.navigateBack()
        } else {
            SeldaroLogger.w(TAG, "TypeSafeNavigator not initialized")
            false
        }
    }

    /**
     * Back that never dead-ends: pop one level if there is a level beneath, otherwise go to
     * [fallbackRoute].
     *
     * - **Back stack non-empty:** `popBackStack()`, returns its result.
     * - **Back stack empty and already at [fallbackRoute]:** does not re-navigate and returns `false`.
     * - **Back stack empty, anywhere else:** navigates to [fallbackRoute], popping the current
     *   destination, and returns `true`.
     *
     * Called off the main thread, the work is posted to Main and `true` is returned.
     */
    fun navigateBackOr(fallbackRoute: String): Boolean {
        val nav = navigationController ?: run {
            SeldaroLogger.w(TAG, "navigateBackOr: no NavHostController attached - call setNavigationController() first")
            return false
        }
        // NavController.navigate/popBackStack mutate Compose state and must run on the main thread.
        if (!isOnMainThread()) {
            SeldaroLogger.d(TAG, "navigateBackOr() called off the main thread; posting to Main")
            // Returns true as soon as the work is posted. The real outcome of the pop or fallback
            // never reaches the caller.
            mainScope.launch {
                // Drop the posted call if the controller was swapped in the meantime
                if (navigationController !== nav) {
                    SeldaroLogger.d(TAG, "navigateBackOr: the NavHostController was replaced before the posted call ran; dropping it")
                    return@launch
                }
                backOrFallbackOnMain(nav, fallbackRoute)
            }
            return true
        }
        return backOrFallbackOnMain(nav, fallbackRoute)
    }

    /** The actual work of [navigateBackOr], run on the main thread. */
    private fun backOrFallbackOnMain(nav: NavHostController, fallbackRoute: String): Boolean = try {
        val current = nav.currentDestination
        when {
            // A plain pop happens only when an entry lies beneath. dropProjectionTop then mirrors
            // it.
            nav.previousBackStackEntry != null -> {
                val moved = nav.popBackStack()
                if (moved) dropProjectionTop()
                moved
            }
            // already at the root with nothing underneath - do NOT stack a duplicate
            current?.route == fallbackRoute -> {
                SeldaroLogger.d(TAG, "navigateBackOr: already on $fallbackRoute with nothing underneath")
                false
            }
            else -> {
                // empty stack, not at root: land on the fallback and drop the current destination
                SeldaroLogger.d(TAG, "navigateBackOr: back stack is empty; opening $fallbackRoute")
                nav.navigate(fallbackRoute) {
                    // Popping the current destination inclusively makes the fallback replace it
                    // instead of sitting above it. With no current destination the fallback is
                    // simply pushed.
                    current?.let { popUpTo(it.id) { inclusive = true } }
                    launchSingleTop = true
                }
                // The fallback is a plain string route with no TypeSafeRoute form, so the
                // projection is emptied rather than filled in.
                restoreProjection(emptyList<TypeSafeRoute>())
                true
            }
        }
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation still propagates when this runs inside mainScope.
        if (e is CancellationException) throw e
        SeldaroLogger.e(TAG, "navigateBackOr: failed to go back or open $fallbackRoute", e)
        false
    }

    override fun navigateBackTo(route: TypeSafeRoute, inclusive: Boolean): Boolean {
        val tsn = typeSafeNavigator
        return if (tsn != null) {
            // backStack and current are not updated by this path.
            tsn.navigateBackTo(route, inclusive)
        } else {
            SeldaroLogger.w(TAG, "TypeSafeNavigator not initialized")
            false
        }
    }

    /**
     * Navigate and clear back stack - useful for deeplinks.
     */
    fun navigateAndClearBackStack(
        route: TypeSafeRoute,
        popUpTo: TypeSafeRoute,
        popUpToInclusive: Boolean = false,
        singleTop: Boolean = true
    ) {
        val tsn = typeSafeNavigator
        if (tsn != null) {
            tsn.navigateAndClearBackStack(route, popUpTo, popUpToInclusive, singleTop)
        } else {
            SeldaroLogger.w(TAG, "TypeSafeNavigator not initialized")
        }
    }

    override fun goBack() {
        // NavController / Compose navigation mutates on the main thread — see launchOnMain.
        launchOnMain("go back", { navigationController }) { it.popBackStack() }
    }

    fun goBackAuth() {
        // NavController / Compose navigation mutates on the main thread — see launchOnMain.
        launchOnMain("go back (auth)", { authController }) { it.popBackStack() }
    }

    /**
     * Runs a `NavHostController` navigation operation on the main UI thread.
     *
     * Jetpack Navigation Compose `NavController` navigation (`popBackStack`, `navigate`, …)
     * mutates Compose state and must run on the main thread. [controllerOf] is read inside the
     * launched coroutine; if it yields `null` nothing happens. Failures are logged, except
     * cancellation, which is rethrown.
     */
    private fun launchOnMain(
        action: String,
        controllerOf: () -> NavHostController?,
        block: (NavHostController) -> Unit,
    ) {
        mainScope.launch {
            val nav = controllerOf() ?: return@launch
            try { block(nav) } catch (e: Exception) {
                // never swallow a CancellationException
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "Failed to $action", e)
            }
        }
    }

    // ── String-route navigation ──────────────────────────────────────────────
    private fun navigateStringRoute(route: String) {
        // This check only produces the warning. The controller is read again inside the coroutine,
        // and the call is dropped if it has become null by then.
        if (navigationController == null) {
            SeldaroLogger.w(TAG, "Cannot navigate to $route - no NavHostController attached")
            return
        }
        // NavController.navigate mutates Compose state - see launchOnMain.
        launchOnMain("navigate to $route", { navigationController }) { controller ->
            controller.navigate(route)
        }
    }

    /** Stores [value] as the args for [route] and publishes it to [latestArgs]. */
    fun setArgs(route: String, value: NavArgs) {
        argsByRoute[route] = value
        // Emitted asynchronously on Dispatchers.Default, so latestArgs may still hold the old
        // value right after this returns. StateFlow also skips a value equal to the current one.
        scope.launch {
            _latestArgsState.emit(value)
        }
    }

    fun getArgs(route: String, callBack: (NavArgs) -> Unit) {
        // An unknown route yields a fresh NavArgs. callBack runs synchronously and does not wait
        // for the emit.
        val args = argsByRoute[route] ?: NavArgs()
        scope.launch {
            _latestArgsState.emit(args)
        }
        callBack(args)
    }

    @Deprecated(
        message = "String-based navigation is being retired in Navigation 3.0. " +
            "Migrate the call site to a TypeSafeRoute subclass. " +
            "This method is kept as a backward-compat shim for the remaining call sites; new code must use navigate(route: TypeSafeRoute, options: NavOptions).",
        replaceWith = ReplaceWith("navigate(route = typedRoute)"),
        level = DeprecationLevel.WARNING
    )
    override fun navigate(route: String) {
        SeldaroLogger.d(TAG, "Navigating to $route")
        navigateStringRoute(route)
    }

    @Deprecated(
        message = "String URL + NavArgs side-channel is retiring in Navigation 3.0. " +
            "Promote the page to a TypeSafeRoute subclass whose fields carry the params directly — then use navigate(route: TypeSafeRoute, options: NavOptions)."
    )
    fun navigate(url: String, args: NavArgs?) {
        setArgs(url, args ?: NavArgs())
        navigateStringRoute(url)
    }

    fun updateArgs(args: NavArgs) {
        scope.launch {
            _latestArgsState.emit(args)
        }
    }

    /** Args for the currently shown destination, keyed by its route. */
    fun getNavArgs(callBack: (NavArgs) -> Unit) {
        val currentRoute = navigationController?.currentDestination?.route
        // With no destination or no route, callBack still runs through getArgs.
        getArgs(currentRoute.orEmpty()) { callBack(it) }
    }

    override fun popAll() {
        // NavController / Compose navigation mutates on the main thread — see launchOnMain.
        launchOnMain("pop", { navigationController }) { it.popBackStack(it.graph.id, true) }
    }

    /** Set the Compose Multiplatform NavController for navigation. */
    fun setNavigationController(controller: NavHostController) {
        // Stored on the companion, so every AppNavigator instance shares this controller.
        navigationController = controller
        // The previous navigator is disposed before it is replaced, so only one TypeSafeNavigator
        // stays bound to a controller at a time.
        typeSafeNavigator?.dispose()
        typeSafeNavigator = TypeSafeNavigator(controller)
        SeldaroLogger.d(TAG, "Initialized with dual-mode navigation support")
    }

    fun reset() {
        typeSafeNavigator?.dispose()
        navigationController = null
        typeSafeNavigator = null
        argsByRoute.clear()
        // Assigned directly rather than emitted on scope, so the cleared args are visible as soon
        // as reset returns.
        _latestArgsState.value = NavArgs()
        _backStack.value = emptyList()
        _current.value = null
    }

    fun dispose() {
        reset()
        // Cancelling both scopes means any later launch on them never runs. Unlike after reset,
        // the instance cannot be reused after dispose.
        scope.coroutineContext[Job]?.cancel()
        mainScope.coroutineContext[Job]?.cancel()
    }
}
