package com.seldaro.ai.commerce

import java.util.Locale

/**
 * Given a [CommerceAgentPolicy] and a list of past [AgentActionRecord]s,
 * replay what the policy would have decided.
 *
 * Pure. No I/O. No state. Same input → same output.
 *
 * Priority order: enabled flag → allowed actions → per-action cap →
 * approval line → auto-approve threshold.
 */

/** Default ₹ symbol used by [formatMinor]. */
const val DEFAULT_CURRENCY_SYMBOL = "₹"

/** Return statuses whose refunds are still pending and can be forecast. */
val REFUNDABLE_RETURN_STATUSES: Set<String> = setOf("APPROVED", "RECEIVED")

/**
 * Replay a list of past decisions against the supplied [CommerceAgentPolicy].
 *
 * @param policy snapshot of the operator's policy; the replay always runs
 *   against the supplied policy, not a historical one.
 * @param actions past agent action records to replay. Empty input returns
 *   a zero result with [PolicyReplayResult.policyDisabled] matching the
 *   policy flag.
 */
fun replayPolicy(
  policy: CommerceAgentPolicy,
  actions: List<AgentActionRecord>,
): PolicyReplayResult {
  val rows = actions.map { a ->
    val (decision, rationale) = decideAction(policy, a.action, a.amountMinor)
    PolicyReplayRow(
      action      = a.action,
      targetId    = a.targetId,
      amountMinor = a.amountMinor,
      decision    = decision,
      rationale   = rationale,
      createdAt   = a.createdAt,
    )
  }
  // Blocked rows are counted but their amounts are in neither sum.
  return PolicyReplayResult(
    rows                = rows,
    autoCount           = rows.count { it.decision == ReplayDecision.Auto },
    needsApprovalCount  = rows.count { it.decision == ReplayDecision.NeedsApproval },
    blockedCount        = rows.count { it.decision == ReplayDecision.Blocked },
    autoMovedMinor      = rows.filter { it.decision == ReplayDecision.Auto }.sumOf { it.amountMinor },
    needsApprovalMinor  = rows.filter { it.decision == ReplayDecision.NeedsApproval }.sumOf { it.amountMinor },
    policyDisabled      = !policy.enabled,
  )
}

/**
 * Forecast how the policy would treat pending refunds on returns that are
 * in a refundable status and carry a positive amount.
 */
fun forwardWhatIf(
  policy: CommerceAgentPolicy,
  returns: List<PendingRefundCandidate>,
): ForwardWhatIfResult {
  // Status is compared upper-cased, and zero or negative amounts are dropped before deciding.
  val rows = returns
    .filter { it.status.uppercase(Locale.ROOT) in REFUNDABLE_RETURN_STATUSES && it.amountMinor > 0 }
    .map { c ->
      val (decision, rationale) = decideAction(policy, "refund", c.amountMinor)
      ForwardCandidateRow(
        c.returnId,
        "Refund on ${c.status.lowercase(Locale.ROOT)} return for order ${c.orderId}",
        "refund",
        c.amountMinor,
        decision,
        rationale,
      )
    }
  // The last value counts every input return, including filtered ones, so it can exceed rows.size.
  return ForwardWhatIfResult(
    rows,
    rows.count { it.decision == ReplayDecision.Auto },
    rows.count { it.decision == ReplayDecision.NeedsApproval },
    rows.count { it.decision == ReplayDecision.Blocked },
    rows.filter { it.decision == ReplayDecision.Auto }.sumOf { it.amountMinor },
    rows.filter { it.decision == ReplayDecision.NeedsApproval }.sumOf { it.amountMinor },
    !policy.enabled,
    returns.size,
  )
}

/**
 * Priority order:
 *   1. enabled flag
 *   2. allowed-actions membership
 *   3. per-action cap (max refund / max coupon discount)
 *   4. requires-approval line
 *   5. auto-approve threshold
 */
fun decideAction(
  policy: CommerceAgentPolicy,
  action: String,
  amountMinor: Long,
): Pair<ReplayDecision, String> {
  // Checked first, so every row is blocked whatever its action or amount.
  if (!policy.enabled) {
    return ReplayDecision.Blocked to "agent money actions are turned off"
  }

  // First gateable verb contained in the lowercased action string.
  val gateable = CommerceAgentService.GATEABLE_ACTIONS.firstOrNull {
    action.lowercase(Locale.ROOT).contains(it)
  }

  // Matching is by substring, and the first entry of GATEABLE_ACTIONS that appears wins. An action
  // with no gateable verb skips both the allowed-actions check and the per-action caps.
  if (gateable != null) {
    // Allowed entries are lowercased, so their case never affects membership.
    val allowed = policy.allowedActions.map { it.lowercase(Locale.ROOT) }
    if (gateable !in allowed) {
      return ReplayDecision.Blocked to "\"$gateable\" is not in the allowed actions"
    }
  }

  // Per-action cap.
  if (gateable == "refund" && policy.maxRefundMinor in 1..amountMinor.let { it }
    && policy.maxRefundMinor < amountMinor) {
    // Reached only when the cap is positive and strictly below the amount. A cap of zero or less
    // never blocks, and an amount equal to the cap passes: cap 500000 with amount 500000
    // continues, while 500001 is blocked.
    return ReplayDecision.Blocked to
      "over the ${minor(policy.maxRefundMinor)} max refund"
  } else if (gateable == "coupon" && policy.maxCouponDiscountMinor in 1..amountMinor.let { it }
    && policy.maxCouponDiscountMinor < amountMinor) {
    return ReplayDecision.Blocked to
      "over the ${minor(policy.maxCouponDiscountMinor)} max coupon discount"
  }

  // Approval line.
  val needApproval = policy.requiresApprovalAboveMinor > 0 &&
    amountMinor >= policy.requiresApprovalAboveMinor

  // Auto-approve threshold (strict less-than).
  val autoApprove = policy.autoApproveUnderMinor > 0 &&
    amountMinor < policy.autoApproveUnderMinor

  return when {
    needApproval  -> ReplayDecision.NeedsApproval to
      "at/above the ${minor(policy.requiresApprovalAboveMinor)} approval line"
    autoApprove   -> ReplayDecision.Auto to
      "under the ${minor(policy.autoApproveUnderMinor)} auto-approve threshold"
    else          -> ReplayDecision.NeedsApproval to
      "over the ${minor(policy.autoApproveUnderMinor)} auto-approve threshold"
  }
}

/** Minor → human string with the default symbol and two fraction digits. */
private fun minor(amountMinor: Long): String = formatMinor(amountMinor)

/**
 * Format a minor-unit amount as a display string. Generic — the caller
 * provides the currency symbol so this works for ₹, $, €, etc.
 *
 * @param amountMinor absolute value is used; sign is prepended.
 * @param symbol currency prefix (defaults to ₹).
 * @param fractionDigits 2 for ₹/$/€, 0 for IDR/JPY.
 */
public fun formatMinor(
  amountMinor: Long,
  symbol: String = DEFAULT_CURRENCY_SYMBOL,
  fractionDigits: Int = 2,
): String {
  val sign = if (amountMinor < 0) "-" else ""
  // abs(Long.MIN_VALUE) stays negative, so it is replaced by Long.MAX_VALUE.
  val abs = if (amountMinor == Long.MIN_VALUE) Long.MAX_VALUE else kotlin.math.abs(amountMinor)
  // Example: 123456789 with 2 digits gives "₹1,234,567.89".
  val scale = pow10(fractionDigits)
  val major = abs / scale
  val minorPart = abs % scale
  val grouped = groupThousands(major)
  return if (fractionDigits <= 0) {
    "$sign$symbol$grouped"
  } else {
    // Keeps leading zeros, so a minor part of 5 prints as "05".
    val frac = minorPart.toString().padStart(fractionDigits, '0')
    "$sign$symbol$grouped.$frac"
  }
}

private fun pow10(n: Int): Long {
  var out = 1L
  // A negative digit count gives a scale of 1.
  repeat(n.coerceAtLeast(0)) { out *= 10 }
  return out
}

private fun groupThousands(value: Long): String {
  val s = value.toString()
  if (s.length <= 3) return s
  val builder = StringBuilder()
  // Leading group holds the digits left over from full groups of three.
  var i = s.length % 3
  if (i > 0) {
    builder.append(s, 0, i)
    if (s.length > i) builder.append(',')
  }
  while (i < s.length) {
    val next = i + 3
    builder.append(s, i, next)
    if (next < s.length) builder.append(',')
    i = next
  }
  return builder.toString()
}
