/*
 * Declares a callback-based contract for six campaign and segment network calls. Each method takes
 * a non-null request and delivers a nullable response through onResult instead of returning it.
 */
package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.feature.campaign.network.CreateCampaignRequest
import com.seldaro.core.feature.campaign.network.CreateCampaignResponse
import com.seldaro.core.feature.campaign.network.CreateSegmentRequest
import com.seldaro.core.feature.campaign.network.CreateSegmentResponse
import com.seldaro.core.feature.campaign.network.LaunchCampaignRequest
import com.seldaro.core.feature.campaign.network.LaunchCampaignResponse
import com.seldaro.core.feature.campaign.network.RetrieveCampaignRequest
import com.seldaro.core.feature.campaign.network.RetrieveCampaignResponse
import com.seldaro.core.feature.campaign.network.RetrieveSegmentRequest
import com.seldaro.core.feature.campaign.network.UpdateCampaignRequest
import com.seldaro.core.feature.campaign.network.UpdateCampaignResponse

/**
 * These are plain functions rather than suspend functions, so callers can invoke them without a
 * coroutine.
 */
interface ICampaignNetwork {
    fun create(request: CreateCampaignRequest, onResult: (CreateCampaignResponse?) -> Unit)
    fun update(request: UpdateCampaignRequest, onResult: (UpdateCampaignResponse?) -> Unit)
    fun launch(request: LaunchCampaignRequest, onResult: (LaunchCampaignResponse?) -> Unit)
    fun retrieve(request: RetrieveCampaignRequest, onResult: (RetrieveCampaignResponse?) -> Unit)
    fun createSegment(request: CreateSegmentRequest, onResult: (CreateSegmentResponse?) -> Unit)
    /**
     * RetrieveSegmentResponse is not imported, so it resolves from this package, unlike the other
     * request and response types, which come from the core campaign network package.
     */
    fun retrieveSegments(request: RetrieveSegmentRequest, onResult: (RetrieveSegmentResponse?) -> Unit)
}
