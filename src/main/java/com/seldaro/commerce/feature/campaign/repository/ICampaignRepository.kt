/*
 * Declares three observable campaign values, each a read-only StateFlow paired with a suspend emit
 * function that replaces it, so callers collect the flows and publish through emits.
 */
package com.seldaro.commerce.feature.campaign.repository

import com.seldaro.core.feature.campaign.model.Campaign
import com.seldaro.core.feature.campaign.model.CustomerSegment
import kotlinx.coroutines.flow.StateFlow

internal interface ICampaignRepository {

  val campaign: StateFlow<Campaign>
  suspend fun emitCampaign(value: Campaign)

  val allCampaigns: StateFlow<List<Campaign>>
  suspend fun emitAllCampaigns(value: List<Campaign>)

  val allSegments: StateFlow<List<CustomerSegment>>
  suspend fun emitAllSegments(value: List<CustomerSegment>)

}
