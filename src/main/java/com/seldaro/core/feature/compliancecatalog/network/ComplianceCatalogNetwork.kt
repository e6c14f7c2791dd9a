/*
 * Wraps the admin compliance-catalog REST endpoints: a GET that lists the catalog, and a PUT that
 * changes one entry's status or retention by key. Both build the URL from the shared config, send
 * it through the shared client and return the payload of a decoded JSON envelope. Errors,
 * non-success statuses and parse failures are logged and become an empty list or null. Coroutine
 * cancellation is rethrown.
 */
package com.seldaro.core.feature.compliancecatalog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class ComplianceCatalogNetwork : BaseNetwork() {

    /**
     * An empty list comes back both for an empty catalog and for any failure, so callers can't
     * tell the two apart.
     */
    suspend fun listAll(): List<ComplianceCatalogEntry> {
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/admin/compliance-catalog")
            val response = seldaroClient.get { url(endpoint) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.w(TAG, "listAll() failed with ${response.status.value}")
                return emptyList()
            }
            AppJson.json.decodeFromString(ComplianceListEnvelope.serializer(), response.bodyAsText()).payload
        } catch (ce: CancellationException) {
            // This is rethrown before the Throwable catch so that a cancelled coroutine isn't
            // logged and swallowed as an ordinary failure.
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "listAll() failed: ${t.message}", t)
            emptyList()
        }
    }

    /**
     * Returns the entry decoded from the response payload, or null when the status isn't a success
     * or anything throws.
     */
    suspend fun update(key: String, status: String? = null, retention: String? = null): ComplianceCatalogEntry? {
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/admin/compliance-catalog/$key")
            val response = seldaroClient.put {
                url(endpoint)
                contentType(ContentType.Application.Json)
                // Both arguments go into the body, so calling update(key) with the defaults sends
                // a request whose status and retention are both null.
                setBody(AppJson.json.encodeToString(UpdateRequest.serializer(), UpdateRequest(status, retention)))
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.w(TAG, "update($key) failed with ${response.status.value}")
                return null
            }
            AppJson.json.decodeFromString(ComplianceItemEnvelope.serializer(), response.bodyAsText()).payload
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "update($key) failed: ${t.message}", t)
            null
        }
    }

    companion object {
        private const val TAG = "ComplianceCatalogNetwork"

        /**
         * Fetches the instance from Koin on each call, so Koin must already be started with a
         * binding for this class.
         */
        fun shared(): ComplianceCatalogNetwork = KoinPlatform.getKoin().get()
    }
}
