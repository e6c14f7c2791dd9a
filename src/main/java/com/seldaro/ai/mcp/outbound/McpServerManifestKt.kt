/*
 * Declares one file-private constant: a string holding only the NUL character.
 */
package com.seldaro.ai.mcp.outbound

private const val NUL = "\u0000"
