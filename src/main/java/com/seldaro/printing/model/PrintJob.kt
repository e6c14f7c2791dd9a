/*
 * Holds one print job as a kotlinx-serializable record: ownership ids, sequence, state, transport
 * and protocol, the document bytes, options text, lifecycle timestamps and retry count. Equality,
 * hashing and text form are written by hand rather than generated by the data class.
 */
package com.seldaro.printing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single print job.
 *
 * [documentBlob] is serialized under the name `documentBlobEncrypted`.
 */
@Serializable
data class PrintJob(
    val id: String,

    /** App identifier that owns this job. */
    val appId: String,

    val businessId: String,

    val originatorId: String,

    val sequence: Long,

    val state: PrintJobState,

    val transportUri: String,

    val protocol: ProtocolType,

    @SerialName("documentBlobEncrypted")
    val documentBlob: ByteArray,

    /** JSON-encoded print options. */
    val optionsJson: String,

    val submittedAt: Long? = null,
    val confirmedAt: Long? = null,
    val failedAt: Long? = null,
    val failureReason: String? = null,
    val retryCount: Int = 0,

    val createdAt: Long,
    val updatedAt: Long
) {
    // Equality compares only id, state, retryCount and updatedAt; the ByteArray is not compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrintJob) return false
        // Two jobs with the same id, state, retryCount and updatedAt are equal even if their
        // options or timestamps differ.
        return id == other.id &&
            state == other.state &&
            retryCount == other.retryCount &&
            updatedAt == other.updatedAt
    }

    /**
     * Hashing on id alone stays consistent with equals, because equal jobs always share an id.
     */
    override fun hashCode(): Int = id.hashCode()

    /**
     * contentToString prints every byte of the document, so this text grows with the document's
     * size.
     */
    override fun toString(): String =
        "PrintJob(id=$id, appId=$appId, businessId=$businessId, originatorId=$originatorId, " +
            "sequence=$sequence, state=$state, transportUri=$transportUri, protocol=$protocol, " +
            "documentBlob=${documentBlob.contentToString()}, optionsJson=$optionsJson, " +
            "submittedAt=$submittedAt, confirmedAt=$confirmedAt, failedAt=$failedAt, " +
            "failureReason=$failureReason, retryCount=$retryCount, " +
            "createdAt=$createdAt, updatedAt=$updatedAt)"
}
