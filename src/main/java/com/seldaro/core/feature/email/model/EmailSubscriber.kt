/*
 * Serializable record of one email subscriber, with a default for every field so that partial data
 * still decodes; the companion factory builds a new entry from identifying fields only.
 */
package com.seldaro.core.feature.email.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Email subscriber / subscription record.
 *
 * [isSubscribed] indicates active subscription status.
 */
@Serializable
data class EmailSubscriber(
    val email: String = "",
    val name: String = "",
    val businessId: String = "",
    val lists: List<String> = emptyList(),
    val isSubscribed: Boolean = true,
    val subscribedAt: String = "",
    val unsubscribedAt: String = "",
    val source: SubscriberSource = SubscriberSource.MANUAL
) : BaseDataClass() {

    companion object {
        /**
         * The result is always subscribed, with subscribedAt and unsubscribedAt left blank,
         * because those arguments are never passed; set timestamps afterwards, for example with
         * copy.
         */
        fun create(
            email: String,
            name: String,
            businessId: String,
            lists: List<String> = emptyList(),
            source: SubscriberSource = SubscriberSource.MANUAL
        ) = EmailSubscriber(
            email = email,
            name = name,
            businessId = businessId,
            lists = lists,
            source = source
        )
    }
}
