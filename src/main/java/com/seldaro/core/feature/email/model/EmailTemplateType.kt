/*
 * Lists the serializable kinds of email template.
 */
package com.seldaro.core.feature.email.model

import kotlinx.serialization.Serializable

@Serializable
enum class EmailTemplateType {
    OTP,
    ORDER_CONFIRMATION,
    INVOICE,
    WELCOME,
    PASSWORD_RESET,
    BUILD_STATUS,
    ATTENDANCE_SUMMARY,
    /**
     * Default type of EmailTemplate.
     */
    CUSTOM
}
