/*
 * String constants for Domain.verifyMethod, which defaults to CNAME rather than TXT.
 */
package com.seldaro.core.feature.hosting.model

object DomainVerifyMethod {
    const val TXT = "txt"
    const val CNAME = "cname"
}
