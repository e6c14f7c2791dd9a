package com.seldaro.printing.queue

import com.seldaro.core.security.Hashing

/**
 * Deterministic [PrintJob.id] derivation.
 *
 * Formula: SHA-256(appId | businessId | originatorId | sequence)[0:16]
 *
 * The caller is responsible for providing a monotonically-increasing [sequence]
 * per (originatorId, businessId) pair.
 */
object PrintJobId {

    /**
     * Derives a 16-character hex ID for a print job.
     *
     * @param appId        Tenant app namespace
     * @param businessId   Tenant business ID
     * @param originatorId ID of the generating device
     * @param sequence     Monotonically-increasing sequence number per (originatorId, businessId)
     */
    fun compute(
        appId: String,
        businessId: String,
        originatorId: String,
        sequence: Long,
    ): String {
        val input = "$appId|$businessId|$originatorId|$sequence"
        // The first 16 hex characters are 64 of the 256 digest bits. The same four inputs always
        // give the same id, so a repeated job fails insert with DuplicateJob.
        return Hashing.sha256Hex(input).substring(0, 16)
    }
}
