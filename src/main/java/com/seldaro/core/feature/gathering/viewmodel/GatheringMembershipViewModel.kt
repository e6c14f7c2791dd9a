package com.seldaro.core.feature.gathering.viewmodel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.model.GatheringMemberView
import com.seldaro.core.feature.gathering.model.GatheringRoleAudit
import com.seldaro.core.feature.gathering.model.MyMembership
import com.seldaro.core.feature.gathering.model.RoleInvitationResolved
import com.seldaro.core.feature.gathering.model.RoleInvitationView
import com.seldaro.core.feature.gathering.network.ChangeRoleRequest
import com.seldaro.core.feature.gathering.network.CreateRoleInvitationRequest
import com.seldaro.core.feature.gathering.network.GatheringRoleNetwork
import com.seldaro.core.feature.gathering.network.isStepUpRequired
import com.seldaro.core.feature.gathering.network.RemoveMemberRequest
import com.seldaro.core.feature.gathering.network.RevokeRoleInvitationRequest
import com.seldaro.core.feature.gathering.network.RoleAuditRequest
import com.seldaro.core.feature.gathering.network.RoleInvitationIssued
import com.seldaro.core.feature.gathering.network.SetPersonaRequest
import com.seldaro.core.feature.gathering.network.StepUpAction
import com.seldaro.core.feature.gathering.network.StepUpGrantResponse
import com.seldaro.core.feature.gathering.network.StepUpSendRequest
import com.seldaro.core.feature.gathering.network.StepUpSendResponse
import com.seldaro.core.feature.gathering.network.StepUpVerifyRequest
import com.seldaro.core.feature.gathering.network.TransferOwnershipRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Membership, roles and invitations for one Gathering.
 *
 * ### The gathering id is owned here, not by screens
 *
 * [load] takes the gathering id and keeps it. Mutating methods whose request
 * carries its own `gatheringId` require it to agree with the loaded one
 * (else [IllegalArgumentException]), so a model loaded for one gathering
 * cannot act on another.
 *
 * ### Capabilities are the only gate
 *
 * [has] reads [membership]'s `capabilities` and nothing else. There is no
 * method computing a capability from a role, a persona or a phase.
 *
 * ### Failures are classified, not collapsed
 *
 * * [ApiError.NotFound] or [ApiError.Auth] on the membership probe means the
 *   caller is not in the gathering → [MembershipLoadState.NotMember].
 * * everything else is [MembershipLoadState.Offline] and **does not affect
 *   what the caller is allowed**: the last-loaded membership stays in force.
 *
 * ### Monotonic generations
 *
 * [load], [invalidate], [accept] and [leave] bump a generation, and every
 * fetch commits only under the generation (and gathering) it started in.
 *
 * ### Step-up never auto-retries
 *
 * A sensitive write answered with `step_up_required` surfaces
 * [StepUpRequiredException], scoped via [StepUpAction.scope], so the UI can
 * collect a code and call again with a token.
 */
class GatheringMembershipViewModel(
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
    private val network: GatheringRoleNetwork = GatheringRoleNetwork.shared(),
) : AppViewModel(savedState) {

    // ── Observable state ──────────────────────────────────────────────────

    private val _gatheringId = savedState.asMutableStateFlow(KEY_GATHERING_ID, String.serializer(), "")

    /** Empty until [load] is called. Persisted: process death must not lose it. */
    val gatheringId: StateFlow<String> = _gatheringId

    /**
     * Not saved to `savedState` like the lists are: after process death it is null until `load` or
     * `refresh` fetches it again.
     */
    private val _membership = MutableStateFlow<MyMembership?>(null)
    val membership: StateFlow<MyMembership?> = _membership

    /**
     * Idle until the first `load`. After that, Offline never clears `membership`; only NotMember
     * does.
     */
    private val _loadState = MutableStateFlow<MembershipLoadState>(MembershipLoadState.Idle)
    val loadState: StateFlow<MembershipLoadState> = _loadState

    private val _members = savedState.asMutableStateFlow(
        KEY_MEMBERS,
        ListSerializer(GatheringMemberView.serializer()),
        emptyList(),
    )

    /** Empty until [loadMembers] is called (and after a gathering change or [leave]). */
    val members: StateFlow<List<GatheringMemberView>> = _members

    private val _invitations = savedState.asMutableStateFlow(
        KEY_INVITATIONS,
        ListSerializer(RoleInvitationView.serializer()),
        emptyList(),
    )

    /**
     * Filled from the same response as `members`, and emptied whenever the gathering changes or on
     * `leave`.
     */
    val invitations: StateFlow<List<RoleInvitationView>> = _invitations

    private val _audit = savedState.asMutableStateFlow(
        KEY_AUDIT,
        ListSerializer(GatheringRoleAudit.serializer()),
        emptyList(),
    )

    /**
     * Holds at most `AUDIT_PAGE_SIZE` rows, always the first page.
     */
    val audit: StateFlow<List<GatheringRoleAudit>> = _audit

    // Whether the screen asked for the member and audit sections; [refresh]
    // refetches only those. Set by [loadMembers] / [loadAudit] and cleared
    // when the gathering changes or on [leave].
    @Volatile
    private var membersRequested = false

    /**
     * Volatile because `refresh` may read these flags on a thread other than the one that set
     * them.
     */
    @Volatile
    private var auditRequested = false

    // ── Generation (stale-result fencing) ─────────────────────────────────

    private val generation = MutableStateFlow(0)

    /**
     * An atomic increment that returns the new value, so concurrent bumps never produce the same
     * generation twice.
     */
    private fun bumpGeneration(): Int = generation.updateAndGet { it + 1 }

    // ── The authorisation gate ────────────────────────────────────────────

    /**
     * Whether [membership] lists [capability]. There is deliberately no
     * method computing a capability from role, persona or phase.
     */
    fun has(capability: String): Boolean = capability in (_membership.value?.capabilities ?: return false)

    // ── Membership ────────────────────────────────────────────────────────

    /**
     * Loads [gatheringId]. [prefetched] is a membership the caller already
     * has, so the screen renders without a second round trip; the live fetch
     * still runs to confirm it.
     */
    fun load(gatheringId: String, prefetched: MyMembership? = null) {
        // Computed before the id is overwritten below; once `_gatheringId` holds the new value the
        // comparison would always be false and nothing would be flushed.
        val gatheringChanged = _gatheringId.value != gatheringId
        // Bumped before the id changes so any fetch already in flight fails `isCurrent` even if
        // the same id is reloaded.
        bumpGeneration()
        _gatheringId.value = gatheringId
        if (gatheringChanged) {
            // A different gathering makes every section loaded for the previous one
            // actively wrong. Flush everything and reset the demand signals.
            _members.value = emptyList()
            _invitations.value = emptyList()
            _audit.value = emptyList()
            membersRequested = false
            auditRequested = false
        }

        // A prefetched membership is only valid if it describes THIS gathering.
        // `load(b, prefetched = foo_a)` would otherwise seed a capability set that
        // belongs to another gathering, and `has("grant_owner")` would answer a
        // question about the wrong one until the live fetch returned.
        val seed = prefetched?.takeIf { it.belongsTo(gatheringId) }
        // With no usable seed and the same gathering still loaded, the current membership and load
        // state are left as they are, so a reload keeps showing the last answer until the live
        // fetch lands.
        if (seed != null) {
            _membership.value = seed
            _loadState.value = MembershipLoadState.Loaded
        } else if (gatheringChanged || _membership.value == null) {
            // No valid seed: never carry a membership across a gathering change.
            _membership.value = null
            _loadState.value = MembershipLoadState.Loading
        }
        refresh()
    }

    /**
     * Re-reads MY membership, plus the sections the screen has asked for.
     * The `capabilities` it returns are what every action follows.
     */
    fun refresh(): Job? {
        // No gathering loaded means nothing to fetch; callers get null instead of a Job.
        val id = _gatheringId.value.ifBlank { return null }
        // One token is shared by the section fetches and the membership probe, so a later bump
        // discards all of them together.
        val token = generation.value
        // Section fetches run independently of the probe; a section failure is only logged and
        // never changes `loadState`.
        if (membersRequested) fetchMembers(id, token)
        if (auditRequested) fetchAudit(id, token)
        return scope.launch {
            val result = network.myMembershipAsync(id)
            // Checked after the network call returns, because a load, accept, leave or invalidate
            // may have happened while it was suspended.
            if (!isCurrent(id, token)) return@launch
            result.fold(
                onSuccess = { membership ->
                    if (membership.belongsTo(id)) {
                        _membership.value = membership
                        _loadState.value = MembershipLoadState.Loaded
                    } else {
                        // Wrong body: answered a request for `id` but the server
                        // says it is about another gathering. Acting on it would
                        // apply capabilities to the wrong gathering. Treat it as
                        // no membership against the gathering ASKED FOR and log it.
                        SeldaroLogger.e(
                            TAG,
                            "refresh: membership for '${membership.gatheringId}' answered a request for '$id'",
                        )
                        // The membership is dropped rather than kept so that `has` answers false
                        // for every capability.
                        _membership.value = null
                        _loadState.value = MembershipLoadState.NotMember
                    }
                },
                onFailure = { error -> applyFailure(error) },
            )
        }
    }

    /**
     * Supersedes every in-flight fetch and re-reads my membership and the
     * requested sections.
     */
    fun invalidate() {
        bumpGeneration()
        refresh()
    }

    /** Loads the member + invitation lists. */
    fun loadMembers() {
        val id = _gatheringId.value
        if (id.isBlank()) return
        membersRequested = true
        fetchMembers(id, generation.value)
    }

    /** Loads a single page of [AUDIT_PAGE_SIZE] role-audit rows. */
    fun loadAudit() {
        val id = _gatheringId.value
        if (id.isBlank()) return
        auditRequested = true
        fetchAudit(id, generation.value)
    }

    private fun fetchMembers(id: String, token: Int) {
        // Members and invitations land from the SAME response, so the two lists
        // always describe the same moment.
        scope.launch {
            val result = network.membersAsync(id)
            // A stale page is dropped whole, so members and invitations are never half-updated.
            if (!isCurrent(id, token)) return@launch
            result.fold(
                onSuccess = { page ->
                    _members.value = page.members
                    _invitations.value = page.invitations
                },
                onFailure = { SeldaroLogger.e(TAG, "loadMembers: ${it.message}") },
            )
        }
    }

    private fun fetchAudit(id: String, token: Int) {
        scope.launch {
            // Always offset 0: a second call refetches the same first page and does not page
            // forward.
            val result = network.auditAsync(RoleAuditRequest(id, 0, AUDIT_PAGE_SIZE))
            if (!isCurrent(id, token)) return@launch
            result.fold(
                onSuccess = { _audit.value = it },
                onFailure = { SeldaroLogger.e(TAG, "loadAudit: ${it.message}") },
            )
        }
    }

    // ── Invitations ───────────────────────────────────────────────────────

    /**
     * Issues an invitation. [request]'s `gatheringId` must match [load]'s.
     *
     * A `step_up_required` answer is lifted to [StepUpRequiredException] —
     * never retried with a guessed code.
     */
    suspend fun invite(
        request: CreateRoleInvitationRequest,
        stepUpToken: String? = null,
    ): Result<RoleInvitationIssued> {
        // `fail` is inline, so `return it` leaves `invite` with the failure before any network
        // call.
        val id = agreeingGatheringIdOr(request.gatheringId) { return it }
        return network.createInvitationAsync(request, stepUpToken)
            .mapStepUp(action = "grant_owner", gatheringId = id)
            .onSuccess { issued ->
                _invitations.value = _invitations.value
                    .filterNot { it.id == issued.invitation.id } + issued.invitation
                // The local edit is shown at once; the refetch started here then replaces it if
                // members were requested.
                invalidate()
            }
    }

    /**
     * Revokes an invitation. State is reloaded on success.
     */
    suspend fun revokeInvitation(invitationId: String): Result<Unit> {
        val id = loadedGatheringIdOr { return it }
        val request = RevokeRoleInvitationRequest(id, invitationId)
        return network.revokeInvitationAsync(request).onSuccess {
            // Local removal shows at once; `invalidate` then refetches the requested sections.
            _invitations.value = _invitations.value.filterNot { inv -> inv.id == invitationId }
            invalidate()
        }
    }

    /**
     * Previews what accepting an invite token would do. See [RoleInvitationResolved].
     */
    suspend fun resolve(token: String): Result<RoleInvitationResolved> = network.resolveInvitationAsync(token)

    /**
     * Accepts an invite token. On success [membership] and [load]'s gathering
     * id switch to the joined gathering.
     */
    suspend fun accept(token: String): Result<MyMembership> = network.acceptInvitationAsync(token).onSuccess { membership ->
        // Bump only once the server has accepted, so a rejected token leaves
        // the running load/refresh untouched.
        val gatheringChanged = _gatheringId.value != membership.gatheringId
        // Bumped only inside `onSuccess`, so a failed accept leaves running fetches valid.
        bumpGeneration()
        if (gatheringChanged) {
            // Accepting switches the ACTIVE gathering. The members/invites/audit
            // that were on screen belong to whatever gathering preceded it, so
            // flush them, and flush the demand signals too so they do not
            // auto-load for the new gathering.
            _members.value = emptyList()
            _invitations.value = emptyList()
            _audit.value = emptyList()
            membersRequested = false
            auditRequested = false
        }
        // Set after the flush and bump, so the `refresh` below fetches under the new id and the
        // new generation together.
        _gatheringId.value = membership.gatheringId
        _membership.value = membership
        _loadState.value = MembershipLoadState.Loaded
        refresh()
    }

    // ── Membership changes ────────────────────────────────────────────────

    /**
     * Changes a member's role. State is reloaded on success.
     */
    suspend fun changeRole(
        request: ChangeRoleRequest,
        stepUpToken: String? = null,
    ): Result<GatheringMemberView> {
        val id = agreeingGatheringIdOr(request.gatheringId) { return it }
        // Role changes share the `grant_owner` step-up scope with invitations, so one grant covers
        // both.
        return network.changeRoleAsync(request, stepUpToken)
            .mapStepUp(action = "grant_owner", gatheringId = id)
            .onSuccess {
                replaceMember(it)
                invalidate()
            }
    }

    /**
     * Removes a member. State is reloaded on success.
     */
    suspend fun remove(userId: String): Result<Unit> {
        val id = loadedGatheringIdOr { return it }
        val request = RemoveMemberRequest(id, userId)
        return network.removeMemberAsync(request).onSuccess {
            _members.value = _members.value.filterNot { m -> m.userId == userId }
            invalidate()
        }
    }

    /**
     * Leaves the gathering. On success every loaded section is cleared and
     * the caller is [MembershipLoadState.NotMember].
     */
    suspend fun leave(): Result<Unit> {
        val id = loadedGatheringIdOr { return it }
        return network.leaveAsync(id).onSuccess {
            // Bumped first so a members or audit fetch still in flight for this gathering cannot
            // refill the lists cleared below.
            bumpGeneration()
            _membership.value = null
            _loadState.value = MembershipLoadState.NotMember
            _members.value = emptyList()
            _invitations.value = emptyList()
            _audit.value = emptyList()
            membersRequested = false
            auditRequested = false
            // The demand flags are cleared, so this refresh only probes the membership.
            refresh()
        }
    }

    /**
     * Sets a persona. [request]'s `gatheringId` must match [load]'s.
     */
    suspend fun setPersona(request: SetPersonaRequest): Result<GatheringMemberView> {
        val id = agreeingGatheringIdOr(request.gatheringId) { return it }
        return network.setPersonaAsync(request).onSuccess { view ->
            replaceMember(view)
            // Mirror the persona and side the backend confirmed into my own membership.
            if (view.isSelf) _membership.value = _membership.value?.copy(
                persona = view.persona,
                side = view.side,
            )
            invalidate()
        }
    }

    /**
     * Transfers ownership. A `step_up_required` answer is lifted to
     * [StepUpRequiredException] scoped to `transfer`.
     */
    suspend fun transferOwnership(toUserId: String, stepUpToken: String?): Result<MyMembership> {
        val id = loadedGatheringIdOr { return it }
        val request = TransferOwnershipRequest(id, toUserId)
        return network.transferOwnershipAsync(request, stepUpToken)
            .mapStepUp(action = "transfer", gatheringId = id)
            .onSuccess { membership ->
                if (membership.belongsTo(id)) {
                    _membership.value = membership
                    _loadState.value = MembershipLoadState.Loaded
                }
                invalidate()
            }
    }

    // ── Step-up ───────────────────────────────────────────────────────────

    /**
     * Asks the backend to send a step-up code for [action] on the loaded
     * gathering.
     */
    suspend fun requestStepUp(action: String): Result<StepUpSendResponse> {
        val id = loadedGatheringIdOr { return it }
        // `action` is passed through unchanged; it should match the action string the write used
        // in `mapStepUp`.
        return network.stepUpSendAsync(StepUpSendRequest(id, action))
    }

    /** Exchanges a step-up code for a grant. */
    suspend fun verifyStepUp(stepUpId: String, otp: String): Result<StepUpGrantResponse> = network.stepUpVerifyAsync(StepUpVerifyRequest(stepUpId, otp))

    // ── Internals ─────────────────────────────────────────────────────────

    /** True while this fetch still describes the current gathering AND is not superseded. */
    private fun isCurrent(id: String, token: Int): Boolean = generation.value == token && _gatheringId.value == id

    /** An explicit membership is only safe to use for the gathering it names. */
    private fun MyMembership.belongsTo(gatheringId: String): Boolean = this.gatheringId.isBlank() || this.gatheringId == gatheringId

    /**
     * Classifies a membership-fetch failure as either
     * [MembershipLoadState.NotMember] or [MembershipLoadState.Offline].
     */
    private fun applyFailure(error: Throwable) {
        when (error) {
            // Not a member. That answers "what can this caller see and do".
            is ApiError.NotFound, is ApiError.Auth -> {
                // The membership is cleared here, unlike the transport branch, which keeps it.
                _membership.value = null
                _loadState.value = MembershipLoadState.NotMember
            }
            // Everything else is transport. It does NOT change authorisation:
            // the last-loaded membership stays in force (so a dropped connection
            // cannot knock a host out of their own gathering), and no write is
            // unlocked (so it cannot grant one either).
            else -> {
                SeldaroLogger.e(TAG, "refresh: ${error.message}")
                _loadState.value = MembershipLoadState.Offline
            }
        }
    }

    /** Swaps in [updated], matched by `userId`; the list is kept as is when no member matches. */
    private fun replaceMember(updated: GatheringMemberView) {
        val current = _members.value
        // A member missing from the list is not added.
        _members.value = if (current.none { it.userId == updated.userId }) current else current.map { m ->
            if (m.userId == updated.userId) updated else m
        }
    }

    /** [_gatheringId] if [load] was called, else fails with a clear message. */
    private inline fun <T> loadedGatheringIdOr(fail: (Result<T>) -> Nothing): String {
        val id = _gatheringId.value
        // `fail` returns Nothing, so the caller's lambda must leave the caller; the line after it
        // only runs for a non-blank id.
        if (id.isBlank()) fail(Result.failure(IllegalStateException("GatheringMembershipViewModel: call load(gatheringId) first")))
        return id
    }

    /**
     * As [loadedGatheringIdOr], plus a request-scope cross-check. A mismatch
     * fails rather than silently substituting the loaded id — substitution
     * would hide a wiring bug behind a write to the wrong gathering.
     */
    private inline fun <T> agreeingGatheringIdOr(requestGatheringId: String, fail: (Result<T>) -> Nothing): String {
        val id = loadedGatheringIdOr(fail)
        // Exact string comparison: a blank or differently-cased request id is rejected too.
        if (requestGatheringId != id) {
            fail(
                Result.failure(
                    IllegalArgumentException(
                        "GatheringMembershipViewModel: request is for '$requestGatheringId' but '$id' is loaded",
                    ),
                ),
            )
        }
        return id
    }

    /**
     * Lifts a `step_up_required` failure to [StepUpRequiredException]. Kept out
     * of the generic transport classification because it carries a scope the
     * UI needs; every other failure passes through untouched.
     */
    private fun <T> Result<T>.mapStepUp(action: String, gatheringId: String): Result<T> {
        // A success passes through unchanged.
        val error = exceptionOrNull() ?: return this
        if (!error.isStepUpRequired()) return this
        // The original error is replaced; only the scope built from the action and gathering
        // reaches the UI.
        return Result.failure(StepUpRequiredException(StepUpAction.scope(action, gatheringId)))
    }

    /**
     * These keys name the persisted entries in `savedState`; renaming one drops whatever was saved
     * under the old key.
     */
    private companion object {
        const val KEY_GATHERING_ID = "membership.gatheringId"
        const val KEY_MEMBERS = "membership.members"
        const val KEY_INVITATIONS = "membership.invitations"
        const val KEY_AUDIT = "membership.audit"
        const val TAG = "GatheringMembershipViewModel"

        /** Rows fetched by [loadAudit]: one page, no cursor loop. */
        const val AUDIT_PAGE_SIZE = 50
    }

    /**
     * Does nothing on purpose; this model has no search.
     */
    override fun performSearch(value: String) = Unit
}
