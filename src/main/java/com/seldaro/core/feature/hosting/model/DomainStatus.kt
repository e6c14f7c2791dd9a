/*
 * String constants for a Domain's status field; Domain defaults to PENDING.
 */
package com.seldaro.core.feature.hosting.model

object DomainStatus {
    const val PENDING = "pending"
    const val VERIFYING = "verifying"
    const val VERIFIED = "verified"
    const val ACTIVE = "active"
    const val FAILED = "failed"
}
