/*
 * Fetches the admin revenue overview through the shared HTTP client and decodes it into a
 * snapshot, falling back to a default snapshot on any failure. The endpoint is resolved from
 * shared config on each call, and the JSON body is unwrapped from an envelope's payload.
 */
package com.seldaro.core.feature.revenueoverview.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Network client for `GET /api/admin/revenue/overview`. Returns an empty
 * [RevenueOverviewSnapshot] (zeros) on a failed request, an error or a
 * missing payload.
 */
class RevenueOverviewNetwork : BaseNetwork() {

    suspend fun snapshot(): RevenueOverviewSnapshot {
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/admin/revenue/overview")
            val response = seldaroClient.get(endpoint)
            if (!response.status.isSuccess()) {
                SeldaroLogger.w("RevenueOverviewNetwork", "snapshot() failed with ${response.status.value}")
                // The early return leaves the try with the default, so a non-success body is never
                // parsed.
                return RevenueOverviewSnapshot()
            }
            val envelope = AppJson.json.decodeFromString(
                SnapshotEnvelope.serializer(),
                response.bodyAsText(),
            )
            // A successful response whose payload is null also yields the default.
            envelope.payload ?: RevenueOverviewSnapshot()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            SeldaroLogger.e("RevenueOverviewNetwork", "snapshot() failed: ${t.message}", t)
            RevenueOverviewSnapshot()
        }
    }

    companion object {
        /**
         * Looks the instance up in the Koin container rather than constructing one.
         */
        fun shared(): RevenueOverviewNetwork = SeldaroKoin.get<RevenueOverviewNetwork>()
    }
}
