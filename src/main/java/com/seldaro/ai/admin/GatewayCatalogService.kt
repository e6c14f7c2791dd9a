package com.seldaro.ai.admin

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.core.feature.aigateway.model.AiGatewayModel
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Role types that count as platform admin for the model catalog. */
val PLATFORM_ADMIN_ROLES = setOf("SELDARO_ADMIN", "SUPER_ADMIN", "ADMIN")

/** Whether `roleType` is a platform-admin role, ignoring surrounding whitespace and case. */
internal fun isPlatformAdminRole(roleType: String?): Boolean =
    roleType?.trim()?.uppercase() in PLATFORM_ADMIN_ROLES

/**
 * Client for the AI gateway's admin model catalog.
 *
 * Against the gateway host (`X-App-ID` header, bearer = session access token):
 *  - `GET    /api/ai/admin/models`             — list the catalog.
 *  - `POST   /api/ai/admin/models`             — create or update one model.
 *  - `DELETE /api/ai/admin/models/{model_id}`  — disable one model.
 *
 * A 401/403 switches access to [CatalogAccess.Forbidden]; on a mutation it also surfaces
 * [GatewayCatalogException.RequiresPlatformAdmin]. Transport and decode failures are reported
 * through the state or the returned [Result] instead of being thrown.
 */
class GatewayCatalogService(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val baseUrl: String = SeldaroConfig.shared().activeServerAddress,
) {
    /**
     * Unknown gateway fields are ignored so added response keys don't fail decoding; defaults are
     * encoded so every request field is sent even when left at its default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val _state = MutableStateFlow(GatewayCatalogState())
    val state: StateFlow<GatewayCatalogState> = _state.asStateFlow()

    /** Fetch the catalog and derive access from the response status. */
    suspend fun refresh() {
        val token = sessionToken()
        if (token.isNullOrBlank()) {
            // No session: report signed out.
            _state.value = GatewayCatalogState(access = CatalogAccess.SignedOut)
            return
        }
        // Existing models stay visible while loading; every later branch writes a state with
        // loading false.
        _state.value = _state.value.copy(isLoading = true, error = null)
        try {
            // A timeout cancels the request by throwing a timeout cancellation, which the first
            // catch records as an error message.
            val response = withTimeout(FETCH_TIMEOUT_MS) {
                httpClient.prepareRequest {
                    url("$baseUrl$ADMIN_MODELS_PATH")
                    bearerAuth(token)
                    header("X-App-ID", APP_ID)
                    method = HttpMethod.Get
                }.execute()
            }
            when (response.status.value) {
                200 -> {
                    // Sorting by model id here matches the order applySaved keeps after a
                    // mutation.
                    val env = json.decodeFromString<ModelsEnvelope>(response.bodyAsText())
                    _state.value = GatewayCatalogState(
                        access = CatalogAccess.Granted,
                        models = env.payload.sortedBy { it.modelId },
                    )
                }
                // Not a platform admin.
                401, 403 -> _state.value = GatewayCatalogState(access = CatalogAccess.Forbidden)
                else -> _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Could not load the catalog (HTTP ${response.status.value})",
                )
            }
        } catch (e: TimeoutCancellationException) {
            Logger.w(TAG, "catalog refresh failed: ${e.message}")
            _state.value = _state.value.copy(isLoading = false, error = e.message ?: "Could not reach the gateway")
        } catch (t: CancellationException) {
            // This rethrow keeps coroutine cancellation from being swallowed by the general catch
            // below, which would otherwise record it as a load error.
            throw t
        } catch (e: Exception) {
            Logger.w(TAG, "catalog refresh failed: ${e.message}")
            _state.value = _state.value.copy(isLoading = false, error = e.message ?: "Could not reach the gateway")
        }
    }

    /**
     * Create or update one model; a rejected request (400/422) comes back as [Result.failure].
     */
    suspend fun upsert(request: UpsertGatewayModelRequest): Result<AiGatewayModel> =
        mutate(notFoundId = null) { token ->
            httpClient.prepareRequest {
                url("$baseUrl$ADMIN_MODELS_PATH")
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                header("X-App-ID", APP_ID)
                setBody(json.encodeToString(request))
            }.execute()
        }

    /** Disable [modelId] in the catalog. */
    suspend fun disable(modelId: String): Result<AiGatewayModel> =
        mutate(notFoundId = modelId) { token ->
            httpClient.prepareRequest {
                url("$baseUrl$ADMIN_MODELS_PATH/${modelId.encodeURLPathPart()}")
                method = HttpMethod.Delete
                bearerAuth(token)
                header("X-App-ID", APP_ID)
            }.execute()
        }

    /** Run one mutation, apply the saved row into [_state], and surface typed failures. */
    private suspend fun mutate(
        notFoundId: String? = null,
        request: suspend (String) -> HttpResponse,
    ): Result<AiGatewayModel> {
        // With no token the state is left unchanged and only the Result reports it.
        val token = sessionToken()
            ?: return Result.failure(GatewayCatalogException.NotSignedIn())
        return try {
            val response = withTimeout(FETCH_TIMEOUT_MS) { request(token) }
            // An unreadable body becomes "" so the status dispatch still runs; errorMessage then
            // falls back to "Request rejected".
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            when (response.status.value) {
                200 -> {
                    // A malformed 200 body throws here and is caught below as Transport.
                    val saved = json.decodeFromString<ModelEnvelope>(body).payload
                    if (saved == null) {
                        return Result.failure(GatewayCatalogException.Transport("Server returned no model payload"))
                    }
                    applySaved(saved)
                    Result.success(saved)
                }
                422, 400 -> Result.failure(GatewayCatalogException.Rejected(errorMessage(body)))
                401, 403 -> {
                    // Only access changes; the loaded models are kept.
                    _state.value = _state.value.copy(access = CatalogAccess.Forbidden)
                    Result.failure(GatewayCatalogException.RequiresPlatformAdmin())
                }
                // For upsert notFoundId is null, so the exception carries "".
                404 -> Result.failure(GatewayCatalogException.UnknownModel(notFoundId.orEmpty()))
                else -> Result.failure(GatewayCatalogException.Transport("Request failed (HTTP ${response.status.value})"))
            }
        } catch (e: TimeoutCancellationException) {
            Result.failure(GatewayCatalogException.Transport(e.message ?: "Could not reach the gateway"))
        } catch (t: CancellationException) {
            // Cancellation is rethrown for the same reason as in refresh.
            throw t
        } catch (e: Exception) {
            Result.failure(GatewayCatalogException.Transport(e.message ?: "Could not reach the gateway"))
        }
    }

    /** Replace (by `model_id`) or append [saved] into the current list, keeping it sorted. */
    private fun applySaved(saved: AiGatewayModel) {
        val current = _state.value
        // The id match makes this a replace, not a duplicate. For example, with [a, c], saving b
        // gives [a, b, c], and saving a new c swaps the old c.
        val merged = current.models.filterNot { it.modelId == saved.modelId } + saved
        // A successful mutation proves admin access, so access is set to Granted even if it was
        // Forbidden.
        _state.value = current.copy(access = CatalogAccess.Granted, models = merged.sortedBy { it.modelId })
    }

    /** Current session access token from [CredentialStorage], or null if missing or blank. */
    private fun sessionToken(): String? = try {
        // A storage failure is treated like a missing token, meaning signed out.
        credentialStorage.get("access_token")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        Logger.i(TAG, "CredentialStorage unavailable: ${e.message}")
        null
    }

    /** Best human message from a gateway error-envelope body, falling back to the start of the raw body. */
    private fun errorMessage(body: String): String = runCatching {
        // A blank message falls through to the raw body, cut to 200 characters, and a blank body
        // becomes "Request rejected".
        json.decodeFromString<ErrorEnvelope>(body).message.takeIf { it.isNotBlank() }
    }.getOrNull() ?: body.take(200).ifBlank { "Request rejected" }

    @Serializable
    private data class ModelsEnvelope(
        val status: String = "",
        val message: String = "",
        val payload: List<AiGatewayModel> = emptyList(),
    )

    @Serializable
    private data class ModelEnvelope(
        val status: String = "",
        val message: String = "",
        val payload: AiGatewayModel? = null,
    )

    @Serializable
    private data class ErrorEnvelope(
        val status: String = "",
        val code: String = "",
        val message: String = "",
    )

    companion object {
        /** Catalog list and mutation path. */
        const val ADMIN_MODELS_PATH = "/api/ai/admin/models"

        /** Value sent in the `X-App-ID` header. */
        private const val APP_ID = "com.seldaro.ai"

        private const val TAG = "GatewayCatalogService"

        /** Per-request timeout. */
        private const val FETCH_TIMEOUT_MS = 10_000L

        val SUPPORTED_VENDORS: List<String> = listOf("anthropic", "openai", "google")
    }
}
