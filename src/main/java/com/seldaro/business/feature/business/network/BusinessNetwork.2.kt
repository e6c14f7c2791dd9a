package com.seldaro.business.feature.business.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.CreateBusinessResponse
import com.seldaro.core.feature.business.business.network.FindBusinessRequest
import com.seldaro.core.feature.business.business.network.FindBusinessResponse
import com.seldaro.core.feature.business.business.network.FindNearbyBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveBusinessResponse
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessResponse
import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Network calls that retrieve, create, onboard, update and delete businesses; the find calls
// bridge to the suspending lookups and hand null to the callback on failure.
class BusinessNetwork(
    private val client: HttpClient = seldaroClient,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseNetwork(), IBusinessNetwork {

    companion object {
        /**
         * The unchecked cast throws if the registered instance is missing or is not a
         * BusinessNetwork.
         */
        fun shared(): BusinessNetwork = SeldaroKoin[BusinessNetwork::class] as BusinessNetwork
    }

    /**
     * SupervisorJob keeps one failed request from cancelling the others launched here, and the
     * handler logs any exception a launched call lets escape.
     */
    private val scope = CoroutineScope(
        dispatcher + SupervisorJob() + SeldaroScope.loggingExceptionHandler("BusinessNetwork")
    )

    override fun retrieve(
        request: RetrieveBusinessRequest,
        onResult: (RetrieveBusinessResponse) -> Unit
    ) {
        // The callback runs on the injected dispatcher, Dispatchers.Default unless replaced, not
        // on the caller's thread. Callers that touch UI state must switch threads themselves.
        scope.launch {
            val response = client.postRequest<RetrieveBusinessResponse, RetrieveBusinessRequest>(
                route = "business",
                method = HttpMethod.Get,
                body = request,
                isClientProtected = true
            )
            // On failure the callback gets a default-constructed response, so callers cannot tell
            // a failed call from an empty result.
            onResult(response.getOrNull() ?: RetrieveBusinessResponse())
        }
    }

    override fun retrieveSingleBusiness(
        request: RetrieveSingleBusinessRequest,
        onResult: (RetrieveSingleBusinessResponse) -> Unit
    ) {
        scope.launch {
            val response =
                client.postRequest<RetrieveSingleBusinessResponse, RetrieveSingleBusinessRequest>(
                    route = "business",
                    method = HttpMethod.Get,
                    body = request,
                    isClientProtected = true
                )
            onResult(response.getOrNull() ?: RetrieveSingleBusinessResponse())
        }
    }

    override fun create(
        request: CreateBusinessRequest,
        onResult: (CreateBusinessResponse) -> Unit
    ) {
        scope.launch {
            val response = client.postRequest<CreateBusinessResponse, CreateBusinessRequest>(
                route = "business",
                method = HttpMethod.Post,
                body = request,
                isClientProtected = true
            )
            onResult(response.getOrNull() ?: CreateBusinessResponse())
        }
    }

    /**
     * Onboarding sends the same request type as create, but to a separate route and with its own
     * response type.
     */
    override fun onboard(request: CreateBusinessRequest, onResult: (OnboardingResponse) -> Unit) {
        scope.launch {
            val response = client.postRequest<OnboardingResponse, CreateBusinessRequest>(
                route = "business/onboard",
                method = HttpMethod.Post,
                body = request,
                isClientProtected = true
            )
            onResult(response.getOrNull() ?: OnboardingResponse())
        }
    }

    override fun update(
        request: UpdateBusinessRequest,
        onResult: (UpdateBusinessResponse) -> Unit
    ) {
        scope.launch {
            val response = client.putRequest<UpdateBusinessResponse, UpdateBusinessRequest>(
                route = "business",
                body = request,
                isClientProtected = true
            )
            onResult(response.getOrNull() ?: UpdateBusinessResponse())
        }
    }

    override fun delete(
        id: String,
        onResult: (Boolean) -> Unit
    ) {
        scope.launch {
            val response = client.deleteRequest<Boolean, Any?>(
                route = "business/$id",
                body = null,
                isClientProtected = true
            )
            // A failed request reports false, the same as a server that answers false.
            onResult(response.getOrNull() ?: false)
        }
    }

    override suspend fun findBusiness(
        request: FindBusinessRequest,
        onResult: (FindBusinessResponse?) -> Unit
    ) {
        // This runs in the caller's coroutine, not in scope, so cancelling the caller also cancels
        // the lookup. The callback is invoked exactly once, with null when the lookup result holds
        // no value.
        findBusinessAsync(request).getOrNull().let {
            onResult.invoke(it)
        }
    }

    override suspend fun findNearby(
        request: FindNearbyBusinessRequest,
        onResult: (FindBusinessResponse?) -> Unit
    ) {
        findNearbyAsync(request).getOrNull().let {
            onResult.invoke(it)
        }
    }

}
