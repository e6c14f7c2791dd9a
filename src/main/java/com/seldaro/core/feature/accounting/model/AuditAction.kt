/*
 * Lists the actions an audit entry can record, each carrying a string code.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
enum class AuditAction(val code: String) {
    CREATE("CREATE"),
    UPDATE("UPDATE"),
    POST("POST"),
    REVERSE("REVERSE"),
    DELETE("DELETE"),
    LOCK("LOCK"),
    UNLOCK("UNLOCK"),
    CLOSE("CLOSE"),
    IMPORT("IMPORT"),
    MATCH("MATCH"),
    UNMATCH("UNMATCH"),
}
