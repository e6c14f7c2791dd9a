package com.seldaro.core.feature.gathering.network

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Calls the gathering endpoints and returns every outcome, including transport failures, as a
 * Result of ApiError instead of throwing.
 */
public class GatheringNetwork(
  private val json: Json
) {
  public companion object {
    /**
     * The app-wide `GatheringNetwork`, resolved from the root Koin scope.
     */
    public fun shared(): GatheringNetwork {
      return org.koin.mp.KoinPlatform.getKoin().scopeRegistry.rootScope.get<GatheringNetwork>()
    }

  }

  /** Lists the gatherings you organize. */
  public suspend fun myOrganizingAsync(): Result<GatheringListResponse> {
    val action: String = "myOrganizing"
    val tag: String = "GatheringNetwork"
    return try {
      val client: HttpClient = getClient()
      val requestUrl: String = route("/my/organizing")
      val response: HttpResponse = client.post(requestUrl) {
        contentType(ContentType.Application.Json)
      }
      val statusCode: Int = response.status.value
      // The body is read before the status is checked so that error responses can still be turned
      // into an ApiError from their body text.
      val bodyResult: Result<String> = readCappedResponseBody(response, tag, action)
      val bodyFailure = bodyResult.exceptionOrNull()
      if (bodyFailure != null) {
        Result.failure(bodyFailure)
      } else {
        val text: String = bodyResult.getOrThrow()
        if (!response.status.isSuccess()) {
          SeldaroLogger.e(tag, "${action}: HTTP error ($statusCode)")
          Result.failure<GatheringListResponse>(apiErrorForErrorBody(statusCode, text))
        } else if (text.isBlank()) {
          SeldaroLogger.e(tag, "${action}: blank response body")
          Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", statusCode))
        } else {
          try {
            val decoded: GatheringListResponse = json.decodeFromString(GatheringListResponse.serializer(), text)
            SeldaroLogger.d(tag, "${action}: success")
            Result.success(decoded)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            SeldaroLogger.e(tag, "${action}: 2xx body failed to decode: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
          }
        }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, tag, action))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
      Result.failure(com.seldaro.core.error.ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
      Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(tag, "${action} failed: ${e.message}", e)
      Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }.failOnErrorEnvelope(
      "GatheringNetwork",
      "myOrganizing",
      { it.status },
      { it.message },
    )
  }

}
