package com.seldaro.ui.navigation.external

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * `ExternalBrowserService` opens links outside the app.
 *
 * Host apps supply the platform-specific implementation through
 * [setOpenLinkHandler] at startup.
 */
class ExternalBrowserService {

    companion object {
        fun shared(): ExternalBrowserService =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(ExternalBrowserService::class, null, null)
    }

    /**
     * Host-app injection point for platform URI opening.
     * Set this before any [openLink] calls.
     */
    private var openLinkHandler: ((String) -> Unit)? = null

    /**
     * SupervisorJob keeps a failing handler call from cancelling the scope for later links.
     * Failures go to the logging exception handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ExternalBrowserService"),
    )

    /**
     * This replaces any earlier handler, and later openLink calls use the new one.
     */
    fun setOpenLinkHandler(handler: (String) -> Unit) {
        openLinkHandler = handler
    }

    fun openLink(link: String) {
        // The handler runs on Dispatchers.Default, not on the caller's thread. With no handler,
        // the link is only logged.
        openLinkHandler?.let { handler ->
            scope.launch { handler(link) }
        } ?: SeldaroLogger.w("ExternalBrowserService", "No openLink handler registered for: $link")
    }
}
