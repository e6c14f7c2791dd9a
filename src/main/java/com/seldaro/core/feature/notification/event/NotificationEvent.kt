/*
 * String constants for notification requests: a base API path and config segment, lowercase action
 * suffixes, and uppercase event identifiers for retrieving, sending and marking notifications.
 */
package com.seldaro.core.feature.notification.event

object NotificationEvent {
    /**
     * The trailing slash lets segments append directly, e.g. api + CONFIG + CREATE gives
     * "/api/notification/config/create".
     */
    const val api = "/api/notification/"
    const val CONFIG = "config/"

    const val CREATE = "create"
    const val UPDATE = "update"
    const val DELETE = "delete"
    const val RETRIEVE = "retrieve"
    const val LIST = "list"

    const val RETRIEVE_NOTIFICATION = "RETRIEVE_NOTIFICATION"
    const val SEND_NOTIFICATION = "SEND_NOTIFICATION"

    const val RETRIEVE_BUSINESS_NOTIFICATION = "RETRIEVE_BUSINESS_NOTIFICATION"
    const val SEND_BUSINESS_NOTIFICATION = "SEND_BUSINESS_NOTIFICATION"

    const val MARK_AS_READ = "MARK_AS_READ"
    const val ACCEPT_CONNECTION_REQUEST = "ACCEPT_CONNECTION_REQUEST"
    const val MARK_ALL_AS_READ = "MARK_ALL_AS_READ"
}
