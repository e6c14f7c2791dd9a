package com.seldaro.core.feature.coupon.network

import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.HttpClient
import org.koin.mp.KoinPlatform

// Deprecated callback wrappers delegate to the matching *Async members of this class.
class CouponCodeNetwork(
    private val client: HttpClient = getSeldaroClient()
) : BaseNetwork(), ICouponCodeNetwork {

    companion object {
        private const val TAG = "CouponCodeNetwork"
        fun shared(): CouponCodeNetwork {
            // Resolves the instance from the global Koin container. Koin must already be started
            // with a definition for this class, or get throws.
            return KoinPlatform.getKoin().get()
        }
    }

    // ==================== CRUD operations ====================

    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    override suspend fun create(request: CreateCouponCodeRequest, onResult: (CouponCodeResponse?) -> Unit) {
        // Any failure reaches the callback only as null, and the exception is dropped. Callers
        // that need the cause should use createAsync. The other single-argument wrappers work the
        // same way.
        createAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    override suspend fun retrieve(request: RetrieveCouponCodeRequest, onResult: (CouponCodeResponse?) -> Unit) {
        retrieveAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use retrieveAllAsync", ReplaceWith("retrieveAllAsync(request)"))
    override suspend fun retrieveAll(request: RetrieveAllCouponCodesRequest, onResult: (CouponCodeListResponse?, String?) -> Unit) {
        // On failure the second argument is the exception message, which can itself be null. A
        // caller may therefore receive (null, null), so it should treat a null response as failure
        // rather than rely on the message.
        retrieveAllAsync(request).fold(
            onSuccess = { onResult(it, null) },
            onFailure = { onResult(null, it.message) }
        )
    }

    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    override suspend fun update(request: UpdateCouponCodeRequest, onResult: (CouponCodeResponse?) -> Unit) {
        updateAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    override suspend fun delete(request: DeleteCouponCodeRequest, onResult: (CouponCodeStatusResponse?) -> Unit) {
        deleteAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    // ==================== Validation & Application ====================

    @Deprecated("Use validateAsync", ReplaceWith("validateAsync(request)"))
    override suspend fun validate(request: ValidateCouponCodeRequest, onResult: (CouponCodeValidationResponse?) -> Unit) {
        validateAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use applyAsync", ReplaceWith("applyAsync(request)"))
    override suspend fun apply(request: ApplyCouponCodeRequest, onResult: (CouponCodeUsageResponse?) -> Unit) {
        applyAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    // ==================== Usage ====================

    @Deprecated("Use checkUsageAsync", ReplaceWith("checkUsageAsync(request)"))
    override suspend fun checkUsage(request: CheckCouponUsageRequest, onResult: (CouponCodeUsageListResponse?, String?) -> Unit) {
        // Failure works as in retrieveAll, so the message may be null here too.
        checkUsageAsync(request).fold(
            onSuccess = { onResult(it, null) },
            onFailure = { onResult(null, it.message) }
        )
    }

    @Deprecated("Use getUsageHistoryAsync", ReplaceWith("getUsageHistoryAsync(request)"))
    override suspend fun getUsageHistory(request: GetCouponUsageHistoryRequest, onResult: (CouponCodeUsageListResponse?, String?) -> Unit) {
        getUsageHistoryAsync(request).fold(
            onSuccess = { onResult(it, null) },
            onFailure = { onResult(null, it.message) }
        )
    }

}
