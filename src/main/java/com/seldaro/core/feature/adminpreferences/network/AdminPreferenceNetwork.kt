/*
 * Reads and updates admin preference rows over REST: listAll GETs every row, getValue searches
 * that list for one key, and set PUTs a new value for one key. Both network calls follow one
 * pattern. A non-success status or any thrown error is logged and becomes an empty list or null,
 * while cancellation is rethrown. Callers get an instance from Koin through shared().
 */
package com.seldaro.core.feature.adminpreferences.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * HTTP client for the `/api/admin/preferences` endpoint.
 */
class AdminPreferenceNetwork : BaseNetwork() {

    /** GET all shipped preference rows. Returns empty on failure. */
    suspend fun listAll(): List<AdminPreferenceEntry> {
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/admin/preferences")
            val response = seldaroClient.get(endpoint)
            // A non-success status returns an empty list without reading the body, so callers
            // cannot tell it apart from having no rows.
            if (!response.status.isSuccess()) {
                SeldaroLogger.w(TAG, "listAll() failed with ${response.status.value}")
                return emptyList()
            }
            // The body is decoded as an envelope, and only its payload list is returned.
            AppJson.json.decodeFromString(PreferenceListEnvelope.serializer(), response.bodyAsText()).payload
        } catch (e: CancellationException) {
            // Rethrowing here, ahead of the Throwable catch, lets coroutine cancellation propagate
            // instead of turning into an empty result.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "listAll() failed: ${e.message}", e)
            emptyList()
        }
    }

    /** Returns a single row's value or [defaultValue] when missing. */
    suspend fun getValue(key: String, defaultValue: String = ""): String {
        // Each call fetches the whole list again. A failed fetch and a missing key both fall back
        // to defaultValue, and if keys repeat, the first match wins.
        val row = listAll().firstOrNull { it.key == key }
        return row?.value ?: defaultValue
    }

    /** PUT updates `value`; returns the updated row (or null on failure). */
    suspend fun set(key: String, value: String): AdminPreferenceEntry? {
        return try {
            // The key is placed as-is as the last path segment.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/admin/preferences/$key")
            val response = seldaroClient.put(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(AppJson.json.encodeToString(UpdateRequest.serializer(), UpdateRequest(value)))
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.w(TAG, "set($key) failed with ${response.status.value}")
                return null
            }
            AppJson.json.decodeFromString(PreferenceEnvelope.serializer(), response.bodyAsText()).payload
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "set($key) failed: ${e.message}", e)
            null
        }
    }

    companion object {
        private const val TAG = "AdminPreferenceNetwork"
        /** Well-known preference keys. */
        const val KEY_MAINTENANCE_MODE = "maintenance_mode"
        const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"

        /**
         * Resolves the instance from the global Koin container on each call, so a definition must
         * be registered before the first call.
         */
        fun shared(): AdminPreferenceNetwork = KoinPlatform.getKoin().get()
    }
}
