/*
 * Defines four API key states, declared in the order unknown, checking, valid, invalid.
 */
package com.seldaro.ai.viewmodel

enum class ApiKeyStatus { UNKNOWN, CHECKING, VALID, INVALID }
