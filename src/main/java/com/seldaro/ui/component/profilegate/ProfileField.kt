/*
 * Names six profile fields, from contact details through business type, job type and gender.
 */
package com.seldaro.ui.component.profilegate

enum class ProfileField {
    NAME,
    WHATSAPP,
    ADDRESS,
    BUSINESS_TYPE,
    JOB_TYPE,
    GENDER,
}
