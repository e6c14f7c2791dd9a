/*
 * Holds the base path and relative action segments for marketing email endpoints; appending a
 * segment to api gives a full path, e.g. SUBSCRIBER_SUBSCRIBE becomes
 * "/api/email/marketing/subscriber/subscribe".
 */
package com.seldaro.core.feature.email.event

object EmailMarketingEvent {
    /**
     * Ends in a slash because the segments below have no leading slash, so simple concatenation
     * yields one separator.
     */
    const val api = "/api/email/marketing/"
    //Event Subscriber Type
    const val SUBSCRIBER_RETRIEVE = "subscriber/retrieve"
    const val SUBSCRIBER_SUBSCRIBE = "subscriber/subscribe"
    const val SUBSCRIBER_UNSUBSCRIBE = "subscriber/unsubscribe"

    //Email Template Type
    const val TEMPLATE_CREATE = "template/create"
    const val TEMPLATE_RETRIEVE = "template/retrieve"
    const val TEMPLATE_UPDATE = "template/update"
    const val TEMPLATE_DELETE = "template/delete"

    //Email Campaign Type
    const val CAMPAIGN_CREATE = "campaign/create"
    const val CAMPAIGN_RETRIEVE = "campaign/retrieve"
    const val CAMPAIGN_SEND = "campaign/send"
    const val CAMPAIGN_CANCEL = "campaign/cancel"
    const val CAMPAIGN_STATS = "campaign/stats"
}
