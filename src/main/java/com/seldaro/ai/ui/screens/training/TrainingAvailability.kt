package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.viewmodel.TrainingHost

/**
 * Platform-and-target gating for the training UI — **pure**, so the entry-point decisions and the
 * host list can be checked without a renderer. The WASM build has no training path.
 */
sealed interface TrainingAvailability {
    /**
     * Training is not available here; [offerAddTarget] is true when adding a remote target could
     * make it available (false on WASM).
     */
    data class DesktopOnly(val offerAddTarget: Boolean) : TrainingAvailability

    /** Trainable; [hosts] is the non-empty, ordered host list ([TrainingHost.Local] first). */
    data class Available(val hosts: List<TrainingHost>) : TrainingAvailability

    companion object {
        /** The desktop platform id. */
        const val DESKTOP_PLATFORM_ID = "desktop"

        /** The WASM/browser platform id — no training path. */
        const val WASM_PLATFORM_ID = "wasmjs"

        /**
         * Resolve availability. Local training is offered when the engine reports it, or on desktop
         * regardless. Remote targets follow in the given order. WASM collapses to [DesktopOnly] even
         * if a target is configured.
         */
        fun of(
            platform: PlatformCapabilities,
            targets: List<TrainingTarget>,
        ): TrainingAvailability {
            // WASM is checked first, so configured targets are ignored there. Adding one could not
            // help, so the offer is false.
            if (platform.platformId == WASM_PLATFORM_ID) return DesktopOnly(offerAddTarget = false)
            val hosts = buildList {
                // Local is added before any remote, which keeps the Local-first order that
                // Available promises.
                if (hasLocalHost(platform)) {
                    add(TrainingHost.Local)
                }
                // One remote host per target, in the given order. Duplicate target names are kept
                // as separate entries.
                targets.forEach { add(TrainingHost.Remote(it.name)) }
            }
            // The list is empty only off desktop, with no local capability and no targets, so
            // adding a target is the only way forward.
            return if (hosts.isEmpty()) {
                DesktopOnly(offerAddTarget = true) // no host yet; offer to add a target
            } else {
                Available(hosts)
            }
        }

        /**
         * Should the training palette entry show as enabled? Never on WASM; elsewhere when a
         * local host is offered or a target is configured.
         */
        fun paletteEnabled(
            platform: PlatformCapabilities,
            targets: List<TrainingTarget>,
        ): Boolean = platform.platformId != WASM_PLATFORM_ID &&
            (hasLocalHost(platform) || targets.isNotEmpty())

        /** The local host is offered on the desktop target OR wherever the engine reports capability. */
        fun hasLocalHost(platform: PlatformCapabilities): Boolean =
            platform.canTrainLocally || platform.platformId == DESKTOP_PLATFORM_ID
    }
}
