/*
 * Three-way verdict for a replay: run automatically, wait for approval, or block.
 */
package com.seldaro.ai.commerce

enum class ReplayDecision { Auto, NeedsApproval, Blocked }
