/*
 * Fetches a per-cohort summary over REST without letting failures escape, except coroutine
 * cancellation. summary builds the endpoint URL, sends a GET through the shared client, decodes
 * the body as a SummaryEnvelope and unwraps its payload; every failure path returns a
 * CohortSummary holding only the cohort name with zeroed counts.
 */
package com.seldaro.core.feature.cohort.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class CohortNetwork : BaseNetwork() {
    /** Fetch a per-cohort summary from /api/admin/cohort/summary. */
    suspend fun summary(cohort: String): CohortSummary {
        return try {
            // Encoding stops characters such as & or spaces from breaking the query string; for
            // example "a b" becomes "a%20b".
            val encodedCohort = cohort.encodeURLParameter()
            val url = SeldaroConfig.shared().getRestApiEndPointFor("api/admin/cohort/summary?cohort=$encodedCohort")
            val response = seldaroClient.get { url(url) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.w(TAG, "summary($cohort) failed with ${response.status.value}")
                return CohortSummary(cohort = cohort)
            }
            val envelope: SummaryEnvelope = AppJson.json.decodeFromString(
                SummaryEnvelope.serializer(),
                response.bodyAsText()
            )
            // A missing payload is treated like a failure rather than returned as null.
            envelope.payload ?: CohortSummary(cohort = cohort)
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine is not swallowed by the catch-all
            // below.
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "summary($cohort) failed: ${t.message}", t)
            CohortSummary(cohort = cohort)
        }
    }

    companion object {
        private const val TAG = "CohortNetwork"

        /** Fetch network from Koin */
        fun shared(): CohortNetwork {
            // Throws if no CohortNetwork is registered with Koin.
            return KoinPlatform.getKoin().get<CohortNetwork>()
        }
    }
}
