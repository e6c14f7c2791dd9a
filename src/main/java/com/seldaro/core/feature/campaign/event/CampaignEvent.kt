/*
 * Groups one API path and string names for campaign and segment actions as compile-time constants.
 */
package com.seldaro.core.feature.campaign.event

/**
 * The private constructor blocks instances, so callers read the companion constants directly.
 */
class CampaignEvent private constructor() {
  companion object {
    const val api = "/api/campaign/"
    const val create="CREATE_CAMPAIGN"
    const val retrieve="RETRIEVE_CAMPAIGN"
    const val update="UPDATE_CAMPAIGN"
    const val cancel="CANCEL_CAMPAIGN"
    const val delete="DELETE_CAMPAIGN"
    const val pause="PAUSE_CAMPAIGN"
    const val launch="LAUNCH_CAMPAIGN"
    const val createSegment="CREATE_SEGMENT"
    const val retrieveSegments="RETRIEVE_SEGMENTS"
  }
}
