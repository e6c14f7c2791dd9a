/*
 * Wraps a single string field, arg, as a value-compared data class.
 */
package com.seldaro.ai.agent

internal data class ArgIssue(val arg: String)
