package com.seldaro.ai.agent

/** Why an egress call was hard-refused. */
enum class EgressDenialKind {
    /** Destination is not an approved host. */
    UnapprovedHost,

    /** The outbound payload exceeds the configured byte ceiling. */
    ByteCeiling,

    /** The payload carries something that looks like a credential. */
    CredentialShaped,

    /** The payload inlines an absolute local filesystem path. */
    AbsolutePath,
}
