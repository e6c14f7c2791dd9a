/*
 * Reports the host as OTHER, which matches no profile's OS key.
 */
package com.seldaro.ai.mcp

fun currentOs(): OsId = OsId.OTHER
