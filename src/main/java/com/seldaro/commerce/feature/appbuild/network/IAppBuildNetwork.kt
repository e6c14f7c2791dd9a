/*
 * Declares the network contract for app build configs and their releases in two parallel forms.
 * The callback methods hand their listener a nullable response. The suspend methods return a
 * Result wrapping a non-null response. Every operation appears in both forms, so callers can use
 * it with or without coroutines. Configs are listed per business and store, and releases per build
 * config and business.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppBuildConfigListResponse
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseResponse
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.feature.appbuild.network.UpdateAppBuildConfigRequest

interface IAppBuildNetwork {
    fun retrieveConfigs(
        businessId: String,
        storeId: String,
        onResult: (AppBuildConfigListResponse?) -> Unit
    )

    fun createConfig(
        request: CreateAppBuildConfigRequest,
        onResult: (AppBuildConfigResponse?) -> Unit
    )

    fun updateConfig(
        request: UpdateAppBuildConfigRequest,
        onResult: (AppBuildConfigResponse?) -> Unit
    )

    /**
     * The reply type is a release list, not the single release that cancelBuild returns.
     */
    fun triggerBuild(
        request: TriggerBuildRequest,
        onResult: (AppReleaseListResponse?) -> Unit
    )

    fun cancelBuild(
        releaseId: String,
        businessId: String,
        onResult: (AppReleaseResponse?) -> Unit
    )

    /**
     * limit is passed to the implementation as given; nothing in this contract bounds it.
     */
    fun getReleases(
        buildConfigId: String,
        businessId: String,
        limit: Int,
        onResult: (AppReleaseListResponse?) -> Unit
    )

    fun deleteConfig(
        id: String,
        businessId: String,
        onResult: (AppBuildConfigResponse?) -> Unit
    )

    /**
     * Unlike the callback form, these suspend methods carry a failure inside the Result instead of
     * as a null response.
     */
    suspend fun createConfigAsync(request: CreateAppBuildConfigRequest): Result<AppBuildConfigResponse>

    suspend fun updateConfigAsync(request: UpdateAppBuildConfigRequest): Result<AppBuildConfigResponse>

    suspend fun deleteConfigAsync(id: String, businessId: String): Result<AppBuildConfigResponse>

    suspend fun retrieveConfigsAsync(businessId: String, storeId: String): Result<AppBuildConfigListResponse>

    suspend fun triggerBuildAsync(request: TriggerBuildRequest): Result<AppReleaseListResponse>

    suspend fun getReleasesAsync(buildConfigId: String, businessId: String, limit: Int): Result<AppReleaseListResponse>

    suspend fun cancelBuildAsync(releaseId: String, businessId: String): Result<AppReleaseResponse>
}
