package com.seldaro.core.feature.gathering.network

import com.seldaro.core.di.SeldaroKoin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class GatheringNetwork {
    /**
     * Callbacks from the wrappers below run on the main dispatcher. This scope is never cancelled,
     * so a launched request keeps running after its caller is gone.
     */
    private val scope: CoroutineScope = MainScope()

    // ── Deprecated callback wrappers ───────────────────────────────────────────

    @Deprecated("Use getBySlugAsync(slug): Result", ReplaceWith("getBySlugAsync(slug)"))
    fun getBySlug(slug: String, onResult: (GatheringResponse?) -> Unit) {
        scope.launch {
            val result = getBySlugAsync(slug)
            // Any failure reaches the callback as null, so the caller cannot tell an error apart
            // from an empty result.
            onResult(result.getOrNull())
        }
    }

    @Deprecated("Use previewAsync(joinCode): Result", ReplaceWith("previewAsync(joinCode)"))
    fun preview(joinCode: String, onResult: (WeddingPreviewResponse?) -> Unit) {
        scope.launch {
            val result = previewAsync(joinCode)
            onResult(result.getOrNull())
        }
    }

    @Deprecated("Use inviteCoOrganizerAsync(request): Result", ReplaceWith("inviteCoOrganizerAsync(request)"))
    fun inviteCoOrganizer(request: InviteCoOrganizerRequest, onResult: (GatheringResponse?) -> Unit) {
        scope.launch {
            val result = inviteCoOrganizerAsync(request)
            onResult(result.getOrNull())
        }
    }

    @Deprecated("Use removeCoOrganizerAsync(request): Result", ReplaceWith("removeCoOrganizerAsync(request)"))
    fun removeCoOrganizer(request: RemoveCoOrganizerRequest, onResult: (GatheringResponse?) -> Unit) {
        scope.launch {
            val result = removeCoOrganizerAsync(request)
            onResult(result.getOrNull())
        }
    }

    companion object {
        fun shared(): GatheringNetwork {
            // Touch SeldaroKoin so its initialization runs before the lookup.
            SeldaroKoin
            // Resolved from Koin on every call. Whether the same instance comes back depends on
            // how it is registered.
            return KoinPlatform.getKoin().get()
        }
    }
}
