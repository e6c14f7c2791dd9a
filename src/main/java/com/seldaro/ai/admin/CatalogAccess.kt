package com.seldaro.ai.admin

/** Whether the signed-in user may run platform-admin catalog actions. */
enum class CatalogAccess { Unknown, SignedOut, Forbidden, Granted }
