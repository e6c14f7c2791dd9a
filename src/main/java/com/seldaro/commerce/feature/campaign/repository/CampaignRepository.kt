/*
 * Holds the current campaign, the full campaign list and the customer segment list, each in its
 * own MutableStateFlow exposed read-only through ICampaignRepository. Each emit method replaces
 * its whole value, so collectors always see the latest one. Calling clear resets all three to
 * their defaults.
 */
package com.seldaro.commerce.feature.campaign.repository

import com.seldaro.core.feature.campaign.model.Campaign
import com.seldaro.core.feature.campaign.model.CustomerSegment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class CampaignRepository : ICampaignRepository {

  private val _campaignState = MutableStateFlow(Campaign())
  override val campaign: StateFlow<Campaign> get() = _campaignState
  override suspend fun emitCampaign(value: Campaign) {
    _campaignState.emit(value)
  }

  private val _allCampaigns = MutableStateFlow<List<Campaign>>(mutableListOf())
  override val allCampaigns: StateFlow<List<Campaign>> get() = _allCampaigns
  override suspend fun emitAllCampaigns(value: List<Campaign>) {
    _allCampaigns.emit(value)
  }

  private val _allSegments = MutableStateFlow<List<CustomerSegment>>(mutableListOf())
  override val allSegments: StateFlow<List<CustomerSegment>> get() = _allSegments
  override suspend fun emitAllSegments(value: List<CustomerSegment>) {
    _allSegments.emit(value)
  }

  /**
   * Assigns values directly instead of emitting, so no coroutine is needed; because StateFlow
   * skips values equal to the current one, collectors get no update if the state is already empty.
   */
  fun clear() {
    _campaignState.value = Campaign()
    _allCampaigns.value = mutableListOf()
    _allSegments.value = mutableListOf()
  }
}
