package com.seldaro.core.feature.email.event

object EmailEvent {
    /**
     * Event names are relative paths; joined to this prefix, SEND gives /api/email/send.
     */
    const val api = "/api/email/"
    //Event Message Sent Type
    const val SEND = "send"
    //Event Message Report Type
    const val LOG_RETRIEVE = "log/retrieve"
    //Event Template Type
    const val TEMPLATE_SAVE = "template/save"
    const val TEMPLATE_RETRIEVE = "template/retrieve"
    const val TEMPLATE_DELETE = "template/delete"
}
