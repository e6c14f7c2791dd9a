@file:JvmName("AuditLogEntryKt")

package com.seldaro.ai.policy

import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, so extra fields in a line don't make it fail to decode.
 */
private val auditJson = Json { ignoreUnknownKeys = true }

/**
 * Decodes an audit-log NDJSON stream, one entry per line. Blank and
 * unparseable lines are skipped rather than failing the batch.
 */
fun parseAuditLogNdjson(body: String): List<AuditLogEntry> =
    body.lineSequence()
        .mapNotNull { line ->
            val trimmed = line.trim()
            // A trailing newline yields a final empty line.
            if (trimmed.isEmpty()) null
            else try {
                auditJson.decodeFromString(AuditLogEntry.serializer(), trimmed)
            } catch (e: Exception) {
                null
            }
        }
        .toList()
