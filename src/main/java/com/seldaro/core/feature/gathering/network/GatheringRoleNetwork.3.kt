package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.model.MyMembership
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.unwrapEnvelope
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class GatheringRoleNetwork : BaseNetwork() {

    companion object {
        /** The instance registered in the Koin root scope. */
        fun shared(): GatheringRoleNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * The caller's own [MyMembership] in [gatheringId].
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun myMembershipAsync(gatheringId: String): Result<MyMembership> {
        val tag = "GatheringRoleNetwork"
        val op = "myMembership"
        val json = decoder
        val outcome: Result<GatheringRoleEnvelope<MyMembership>> = try {
            // The labelled run makes each early return the value of outcome, so failures still
            // pass through unwrapEnvelope.
            run envelopeResult@{
                val response = post("/me", MyMembershipRequest(gatheringId), null)
                val code = response.status.value
                // The body is read before the status check so a non-2xx error body reaches
                // apiErrorForErrorBody; a failed read is returned as is.
                val raw = readCappedResponseBody(response, tag, op).getOrElse { return@envelopeResult Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                    return@envelopeResult Result.failure(
                        apiErrorForErrorBody(code, raw),
                    )
                }
                // A blank 2xx body is reported as empty_response rather than left to fail
                // decoding.
                if (raw.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return@envelopeResult Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", code),
                    )
                }
                try {
                    val m = json.decodeFromString(
                        GatheringRoleEnvelope.serializer(MyMembership.serializer()),
                        raw,
                    )
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(m)
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Turns the decoded envelope into the membership or the server's error.
        return unwrapEnvelope(outcome, "GatheringRoleNetwork", op, { it.ok }, { it.data }, { it.error })
    }
}
