package com.seldaro.ui.navigation.navigator

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.TypeSafeRoute
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Navigation requests from navigate and replace are launched on the Main dispatcher rather than
 * run inline, so these methods return before the back stack changes and report failures only
 * through onError.
 */
class TypeSafeNavigator(
    private val navController: NavHostController,
) {
    /**
     * Main-thread scope on which navigation work is launched. [SupervisorJob]
     * keeps one failed launch from cancelling the others; [dispose] cancels
     * the whole scope.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun navigate(
        route: TypeSafeRoute,
        builder: (NavOptionsBuilder.() -> Unit)? = null,
        onError: (() -> Unit)? = null,
    ) {
        // The request is logged before launching, so it is logged even when a disposed scope drops
        // the navigation.
        SeldaroLogger.d("TypeSafeNavigator", "Navigating to ${route::class.simpleName}")

        mainScope.launch {
            try {
                if (builder != null) {
                    navController.navigate(route, builder)
                } else {
                    navController.navigate(route)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a disposed scope ends the coroutine instead of
                // being logged and reported through onError as a navigation failure.
                if (e is CancellationException) throw e
                SeldaroLogger.e("TypeSafeNavigator", "Failed to navigate to ${route::class.simpleName}", e)
                onError?.invoke()
            }
        }
    }

    /**
     * Replaces current screen with [route]:
     * pops the top entry off the back stack, then navigates to the [route]
     */
    fun replace(
        route: TypeSafeRoute,
        onError: (() -> Unit)? = null,
    ) {
        SeldaroLogger.d("TypeSafeNavigator", "Replacing top with ${route::class.simpleName}")

        mainScope.launch {
            try {
                // The result of this pop is ignored, so the navigation below still runs when
                // nothing was popped.
                navController.popBackStack()
                // launchSingleTop stops a second copy of the route being pushed if the route is
                // already on top after the pop.
                navController.navigate(route) { launchSingleTop = true }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("TypeSafeNavigator", "Failed to replace with ${route::class.simpleName}", e)
                onError?.invoke()
            }
        }
    }

    /**
     * Attempt to go back one level in navigation stack.
     *
     * Safe to call from **any thread**: off the main thread the pop is
     * posted to the Main dispatcher. In the posted case the call always
     * reports `true`; reaching the root can only be confirmed — and a `false`
     * outcome observed — on the Main thread.
     *
     * @return true if navigation succeeded, false otherwise
     */
    fun navigateBack(): Boolean = navigateBackReporting(null)

    /**
     * [navigateBack] that, when the pop is posted to the Main dispatcher,
     * invokes [onNotPopped] if that posted pop does not happen (already at
     * root or failed). Not invoked on the Main-thread path, where the outcome
     * is returned directly.
     */
    internal fun navigateBackReporting(onNotPopped: (() -> Unit)?): Boolean {
        // On the Main thread the pop runs inline, so the real outcome is returned.
        if (isOnMainThread()) {
            return popOnMain()
        }
        SeldaroLogger.d("TypeSafeNavigator", "navigateBack() called off the main thread; posting the pop to Main")
        mainScope.launch {
            if (!popOnMain()) onNotPopped?.invoke()
        }
        // The posted pop has not run yet, so true only means it was scheduled. A later failure or
        // an empty stack is reported through onNotPopped.
        return true
    }

    /** Pop one level on the Main thread. true = popped, false = already at root or failed. */
    private fun popOnMain(): Boolean {
        SeldaroLogger.d("TypeSafeNavigator", "Navigating back")
        val runCatching = runCatching { navController.popBackStack() }

        // getOrThrow cannot throw here because isSuccess was checked first. A false result means
        // there was nothing to pop.
        if (runCatching.isSuccess && !runCatching.getOrThrow()) {
            SeldaroLogger.w("TypeSafeNavigator", "Cannot navigate back - already at root")
        }

        runCatching.exceptionOrNull()?.let {
            SeldaroLogger.e("TypeSafeNavigator", "Failed to navigate back", it)
        }

        // A thrown exception is reported as false, the same result as having nothing to pop.
        return runCatching.getOrDefault(false)
    }

    /**
     * Navigates back to a specific route in the back stack.
     * @param route The route to navigate back to
     * @param inclusive If true, also removes the target route from back stack
     *
     * Safe to call from any thread, with the same off-main posting contract
     * as [navigateBack].
     *
     * @return true if successfully navigated, false if route was not found
     */
    fun <T : TypeSafeRoute> navigateBackTo(
        route: T,
        inclusive: Boolean = false,
    ): Boolean = navigateBackToReporting(route, inclusive, null)

    /**
     * This is the same as navigateBackTo, but it also takes a callback for the outcome of the
     * posted pop. That callback is never called on the Main-thread path.
     */
    internal fun navigateBackToReporting(
        route: TypeSafeRoute,
        inclusive: Boolean,
        onNotPopped: (() -> Unit)?,
    ): Boolean {
        if (isOnMainThread()) {
            return popToOnMain(route, inclusive)
        }
        SeldaroLogger.d("TypeSafeNavigator", "navigateBackTo() called off the main thread; posting the pop to Main")
        mainScope.launch {
            if (!popToOnMain(route, inclusive)) onNotPopped?.invoke()
        }
        return true
    }

    /**
     * Pops to route on the Main thread. It returns false if route is not in the back stack or if
     * the pop throws.
     */
    private fun popToOnMain(route: TypeSafeRoute, inclusive: Boolean): Boolean {
        SeldaroLogger.d("TypeSafeNavigator", "Navigating back to ${route::class.simpleName} (inclusive=$inclusive)")
        val runCatching = runCatching {
            navController.popBackStack(route, inclusive)
        }

        if (runCatching.isSuccess && !runCatching.getOrThrow()) {
            SeldaroLogger.w("TypeSafeNavigator", "Route ${route::class.simpleName} not found in back stack")
        }

        runCatching.exceptionOrNull()?.let {
            SeldaroLogger.e("TypeSafeNavigator", "Failed to navigate back to ${route::class.simpleName}", it)
        }

        return runCatching.getOrDefault(false)
    }

    /**
     * Cancels the navigation scope; work launched afterwards is dropped.
     */
    fun dispose() {
        // Once the job is cancelled, later launches on this scope never run. navigate calls then
        // do nothing and do not call onError.
        mainScope.coroutineContext[Job]?.cancel()
    }

    /**
     * Navigate and clear the back stack up to a specific destination.
     *
     * Example: Logout flow
     * ```
     * navigator.navigateAndClearBackStack(
     *     route = TypeSafeRoute.Auth.Login,
     *     popUpTo = TypeSafeRoute.Home,
     *     popUpToInclusive = true
     * )
     * ```
     */
    fun navigateAndClearBackStack(
        route: TypeSafeRoute,
        popUpTo: TypeSafeRoute,
        popUpToInclusive: Boolean = false,
        singleTop: Boolean = true,
        onError: (() -> Unit)? = null,
    ) {
        navigate(
            route = route,
            builder = {
                popUpTo(popUpTo) {
                    inclusive = popUpToInclusive
                }
                launchSingleTop = singleTop
            },
            onError = onError,
        )
    }

    /**
     * Navigate and clear entire back stack
     *
     * Example: Fresh start after logout
     * ```
     * navigator.navigateAndClearAll(TypeSafeRoute.Auth.Login)
     * ```
     */
    fun navigateAndClearAll(
        route: TypeSafeRoute,
        onError: (() -> Unit)? = null,
    ) {
        navigate(
            route = route,
            builder = {
                popUpTo(0) { inclusive = true }
            },
            onError = onError,
        )
    }

    /**
     * Gets current route name.
     * @return Current route name or null
     */
    fun getCurrentRoute(): String? {
        return navController.currentDestination?.route
    }

    /**
     * Checks if can navigate back.
     * @return true if back stack has more than one entry
     */
    fun canGoBack(): Boolean {
        return navController.previousBackStackEntry != null
    }
}

/**
 * Whether the caller is on the Main thread. When the Main dispatcher cannot
 * be queried, the caller is treated as being on the Main thread.
 */
internal fun isOnMainThread(): Boolean = try {
        // Main.immediate needs no dispatch only when the caller is already on the Main thread.
        !Dispatchers.Main.immediate.isDispatchNeeded(EmptyCoroutineContext)
    } catch (_: UnsupportedOperationException) {
        // No Main dispatcher available (plain JVM).
        true
    } catch (_: IllegalStateException) {
        // A failed Main dispatcher query is treated like a missing dispatcher, so the pop runs
        // inline.
        true
    }
