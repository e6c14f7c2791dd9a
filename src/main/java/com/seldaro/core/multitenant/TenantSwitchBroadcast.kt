package com.seldaro.core.multitenant

import com.seldaro.core.app.AppConfig
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException
import org.koin.mp.KoinPlatform

/**
 * A framework-agnostic broadcast of tenant switches.
 *
 * It lets plugin modules (or feature ViewModels) refresh state when the
 * active tenant changes.
 *
 * ## Usage (in a ViewModel init)
 *
 * ```kotlin
 * init {
 *     TenantSwitchBroadcast.subscribe { newAppId ->
 *         refreshSettings()
 *         refreshFeatureFlags()
 *     }
 * }
 * ```
 *
 * ## Firing (from any switch orchestrator)
 *
 * ```kotlin
 * TenantSwitchBroadcast.notify("newAppId")
 * ```
 *
 * Subscribers stay active until the cancel lambda returned by [subscribe]
 * is called.
 */
object TenantSwitchBroadcast {

    /**
     * replay = 1 gives a new subscriber the latest appId at once, even from a switch before it
     * subscribed. The 16 extra slots let tryEmit succeed unless a slow collector leaves 17 values
     * undelivered. With no subscribers, tryEmit always succeeds.
     */
    private val _events = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 16)

    /** New tenant's appId, emitted on every switch; the last one is replayed to new subscribers. */
    val events: SharedFlow<String> = _events.asSharedFlow()

    /**
     * Broadcast the post-switch event.
     *
     * Clears the tenant state of the [AppConfig] registered in Koin's root
     * scope, if Koin is started and has one, then emits [newAppId] to
     * subscribers. Koin lookup failures are treated as "no AppConfig".
     */
    fun notify(newAppId: String) {
        // Lookup failures become null, so a switch still broadcasts when Koin is not started or
        // has no AppConfig.
        val config = try {
            KoinPlatform.getKoinOrNull()?.scopeRegistry?.rootScope?.getOrNull<AppConfig>()
        } catch (e: NoDefinitionFoundException) {
            null
        } catch (e: InstanceCreationException) {
            null
        }
        // Tenant state is cleared before emitting, so subscribers refresh only after the clear.
        config?.clearTenantState()

        // tryEmit() never suspends; if the buffer is full, fall back to a
        // fire-and-forget coroutine that suspends until there is room.
        if (!_events.tryEmit(newAppId)) {
            scope.launch { _events.emit(newAppId) }
        }
    }

    fun subscribe(onSwitch: (newAppId: String) -> Unit): () -> Unit {
        val subscriberFlow = events.onEach { newAppId ->
            try {
                onSwitch(newAppId)
            } catch (e: CancellationException) {
                // Never swallow cancellation — structured concurrency requires it.
                throw e
            } catch (t: Throwable) {
                // Individual subscriber failure must not affect the switch or
                // other subscribers. Log and continue.
                SeldaroLogger.e(
                    "TenantSwitchBroadcast",
                    "Subscriber threw on tenant switch to $newAppId — guard kept alive",
                    t,
                )
            }
        }
        // The collector runs on Dispatchers.Default, not the caller's thread. Under the
        // SupervisorJob, one collector ending does not cancel the others.
        val job = scope.launch { subscriberFlow.collect() }
        // Until this is called, the collector lives for the life of the process, because scope is
        // never cancelled.
        return { job.cancel() }
    }

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default
    )
}
