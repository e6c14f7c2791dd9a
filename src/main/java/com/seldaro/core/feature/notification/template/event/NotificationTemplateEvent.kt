/*
 * The base API path for notification templates, plus an action name for each template operation
 * from create through preview.
 */
package com.seldaro.core.feature.notification.template.event

object NotificationTemplateEvent {

    const val api = "/api/notification/template/"
    const val CREATE = "create"
    const val LIST = "list"
    const val RETRIEVE = "retrieve"
    const val UPDATE = "update"
    const val DELETE = "delete"
    const val RENDER = "render"
    const val PREVIEW = "preview"
}
