/*
 * Renders the profile screen as a scrolling list of cards built from three state flows: the auth
 * state, the current business and the list of all the user's businesses. ProfileScreen collects
 * these flows and derives the user and a guest flag from the auth state. It then picks the cards:
 * a guest gets the identity header and a sign-in prompt, and any other state gets the header, a
 * trial card, the current-workspace card and an account card. The private composables only lay out
 * the values they are given, and formatMemberSince turns ISO instants into "Mon YYYY" text for
 * both the trial end date and the member-since row. By default the state comes from
 * rememberProfileScreenState, which takes the repository from the current Koin scope and the auth
 * flow from the shared AuthHandler.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.seldaro.ai.auth.TrialStatus
import com.seldaro.ai.auth.computeTrialStatus
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.network.rest.SeldaroClientConfig
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.currentKoinScope

/**
 * [ProfileScreen] — identity + plan + active workspace + account
 * info. Reads auth state for the signed-in user, falls back to a
 * "Guest" header + "Continue as Guest" CTA when no account is
 * active.
 */
@Composable
@OptIn(kotlin.time.ExperimentalTime::class)
fun ProfileScreen(
    onBack: () -> Unit,
    onSignInPressed: () -> Unit = {},
    onUpgradePressed: () -> Unit = {},
    state: ProfileScreenState = rememberProfileScreenState(),
) {
    // Remembered so the same host survives recomposition; it is handed to the Scaffold's
    // snackbarHost slot below.
    val snackbarHostState = remember { SnackbarHostState() }
    // collectAsState with no initial value means each of these properties is a StateFlow; any new
    // emission recomposes the screen.
    val authState by state.authState.collectAsState()
    val myBusiness by state.myBusiness.collectAsState()
    val allMyBusiness by state.allMyBusiness.collectAsState()

    // Non-null only for AuthState.Authenticated; every other state, Guest included, leaves user
    // null.
    val user = (authState as? AuthState.Authenticated)?.user
    val isGuest = authState is AuthState.Guest

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profile") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = AiSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            // guestId is passed only in the Guest state, so an authenticated header never shows a
            // Guest ID row.
            item("header") { IdentityHeaderCard(user, (authState as? AuthState.Guest)?.guestId, isGuest) }
            // Any state that is not Guest takes the else branch, even one with no user; the cards
            // there then receive null createdAt and roleType.
            if (isGuest) {
                item("guest_promote") {
                    GuestPromoteCard(onSignInPressed)
                }
            } else {
                // Trial band: render only when the trial start is known.
                item("trial") {
                    // Keyed on createdAt, so the status is computed with the clock reading taken
                    // when this item is composed. The days-left value does not tick while the item
                    // stays on screen; it only refreshes when createdAt changes or the item is
                    // composed again.
                    val trial = remember(user?.createdAt) {
                        computeTrialStatus(user?.createdAt, Clock.System.now())
                    }
                    // The "trial" item is always emitted, but it draws nothing when the status
                    // reports the trial as not started.
                    if (trial.started) {
                        TrialCard(trial, onUpgradePressed)
                    }
                }
                // The count is the size of the full business list, while the card body shows only
                // the current business.
                item("workspace") { CurrentWorkspaceCard(myBusiness, allMyBusiness.size) }
                item("stats") { StatsCard(user?.createdAt, user?.roleType, SeldaroClientConfig.appId) }
            }
        }
    }
}

@Composable
private fun IdentityHeaderCard(
    user: SeldaroUser?,
    guestId: String?,
    isGuest: Boolean,
) {
    // Zero card padding lets the brand-wash background reach the card edges. The Column applies
    // background before padding, so the tint also covers the 20 dp inset.
    PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AiGradients.brandWash(alpha = 0.06f))
                .padding(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SeldaroLogoMark(size = 36.dp)
                Spacer(Modifier.size(AiSpacing.md))
                Column(Modifier.weight(1f)) {
                    // A blank or missing name falls back to "Guest user" for guests and to
                    // "Seldaro AI" otherwise.
                    Text(
                        text = user?.name?.takeIf { it.isNotBlank() } ?: if (isGuest) "Guest user" else "Seldaro AI",
                        style = AiTheme.type.title,
                        color = AiTheme.colors.textPrimary,
                    )
                    if (isGuest) {
                        Spacer(Modifier.height(AiSpacing.xs))
                        GuestPill()
                    }
                }
            }
            Spacer(Modifier.height(AiSpacing.lg))
            val email = user?.email?.takeIf { it.isNotBlank() }
            // Dial code and mobile are joined with a space and then trimmed. With dialCode "+1"
            // and mobile null this gives "+1". With dialCode null and mobile "555" it gives "555".
            // With both null, " " trims to "", so the phone row is hidden.
            val phone = user?.let { ((it.dialCode ?: "") + " " + (it.mobile ?: "")).trim() }?.takeIf { it.isNotBlank() }
            val guestLabel = guestId?.takeIf { it.isNotBlank() }
            // Each contact row appears only when its value is non-blank. Only the phone and guest
            // rows get a leading small spacer; the first row relies on the lg spacer above.
            if (email != null) {
                ContactRow(Icons.Default.Email, email)
            }
            if (phone != null) {
                Spacer(Modifier.height(AiSpacing.sm))
                ContactRow(Icons.Default.Phone, phone)
            }
            if (guestLabel != null) {
                Spacer(Modifier.height(AiSpacing.sm))
                ContactRow(Icons.Default.Badge, "Guest ID · $guestLabel")
            }
        }
    }
}

@Composable
private fun GuestPill() {
    StatusPill(text = "Guest", status = AiStatus.Neutral)
}

@Composable
private fun ContactRow(
    icon: ImageVector,
    label: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Decorative icon, so no content description; the label text carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = AiTheme.colors.textSecondary)
        Spacer(Modifier.size(10.dp))
        Text(label, style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
    }
}

@Composable
private fun GuestPromoteCard(onSignInPressed: () -> Unit) {
    // Shown only to guests; its button forwards to the onSignInPressed callback from
    // ProfileScreen.
    PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
        Text("Continue as Guest", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Your data lives only on this device. Sign in to sync your workspaces and settings across machines.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
        Spacer(Modifier.height(14.dp))
        PrimaryButton(text = "Sign in to sync", onClick = onSignInPressed, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Free-trial band.
 *
 * Active  → "N days left" + Active pill + "until <date>" caption.
 * Ended   → Ended pill + "Upgrade" CTA.
 */
@Composable
private fun TrialCard(trial: TrialStatus, onUpgradePressed: () -> Unit) {
    PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Free trial")
            Spacer(Modifier.weight(1f))
            // The pill text and colour follow isActive: Success reads "Active" and Warning reads
            // "Ended".
            StatusPill(
                text = if (trial.isActive) "Active" else "Ended",
                status = if (trial.isActive) AiStatus.Success else AiStatus.Warning,
            )
        }
        Spacer(Modifier.height(10.dp))
        if (trial.isActive) {
            // Singular only for exactly 1, so 1 gives "1 day left" and 0 gives "0 days left".
            Text(
                text = "${trial.daysLeft} ${if (trial.daysLeft == 1) "day" else "days"} left",
                style = AiTheme.type.title,
                color = AiTheme.colors.textPrimary,
            )
            Spacer(Modifier.height(2.dp))
            // The end instant goes through formatMemberSince, so only the month and year appear,
            // and an unparsable value shows "—".
            Text(
                text = "Full Pro access — AI Mesh priority and more — until ${formatMemberSince(trial.endsAtIso)}.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        } else {
            Text(
                text = "Your 30-day free trial has ended",
                style = AiTheme.type.heading,
                color = AiTheme.colors.textPrimary,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "Upgrade to Pro for AI Mesh priority, or keep using local models and your own provider key for free.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            Spacer(Modifier.height(14.dp))
            // The upgrade button appears only in the ended branch; an active trial has no call to
            // action.
            PrimaryButton(text = "Upgrade", onClick = onUpgradePressed, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun CurrentWorkspaceCard(business: Business, workspaceCount: Int) {
    PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
        SectionTitle("Current workspace")
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Workspaces, contentDescription = null, modifier = Modifier.size(24.dp), tint = AiTheme.colors.accent)
            Spacer(Modifier.size(AiSpacing.md))
            Column(Modifier.weight(1f)) {
                Text(
                    text = business.name.takeIf { it.isNotBlank() } ?: "Untitled workspace",
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                )
                // The type line is skipped entirely when businessTypeId is blank.
                if (business.businessTypeId.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text("Type · ${business.businessTypeId}", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                }
            }
        }
        Spacer(Modifier.height(AiSpacing.md))
        // Singular only for exactly 1; zero reads "0 workspaces".
        Text(
            text = if (workspaceCount == 1) "1 workspace" else "$workspaceCount workspaces",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}

@Composable
private fun StatsCard(memberSinceIso: String?, roleType: String?, appId: String) {
    PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
        SectionTitle("Account")
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            StatRow(label = "Member since", value = formatMemberSince(memberSinceIso))
            // Null or blank values in the role and App ID rows display as "—".
            StatRow(label = "Role", value = roleType?.takeIf { it.isNotBlank() } ?: "—")
            StatRow(label = "App ID", value = appId.takeIf { it.isNotBlank() } ?: "—")
        }
    }
}

@Composable
private fun SectionTitle(label: String) {
    // Thin wrapper that keeps the card titles on one shared component.
    SectionLabel(text = label)
}

@Composable
private fun StatRow(label: String, value: String) {
    // Thin wrapper that maps label/value onto KeyValueRow's key/value.
    KeyValueRow(key = label, value = value)
}

// Formats an ISO instant as "Mon YYYY" (UTC); "—" when missing or unparsable.
@OptIn(kotlin.time.ExperimentalTime::class)
private fun formatMemberSince(memberSinceIso: String?): String {
    // Null or blank input returns early without attempting a parse.
    if (memberSinceIso.isNullOrBlank()) return "—"
    // Any parse failure is caught here and turned into "—", so a malformed timestamp cannot break
    // the card.
    return runCatching {
        val inst = Instant.parse(memberSinceIso)
        // The conversion uses UTC, so the month shown does not depend on the device time zone.
        val local = inst.toLocalDateTime(TimeZone.UTC)
        // monthNumber is always in 1..12, so the else branch only satisfies the when expression.
        val month = when (local.date.monthNumber) {
            1 -> "Jan"; 2 -> "Feb"; 3 -> "Mar"; 4 -> "Apr"
            5 -> "May"; 6 -> "Jun"; 7 -> "Jul"; 8 -> "Aug"
            9 -> "Sep"; 10 -> "Oct"; 11 -> "Nov"; 12 -> "Dec"
            else -> "—"
        }
        "$month ${local.date.year}"
    }.getOrDefault("—")
}

@Composable
private fun rememberProfileScreenState(): ProfileScreenState {
    // Resolves the Koin scope of the current composition.
    val scope = currentKoinScope()
    // The repository is looked up once per scope.
    val businessRepository = remember(scope) {
        scope.get<BusinessRepository>()
    }
    // Remembered with no keys, so the three flows are captured on first composition. A later scope
    // change yields a new repository, but this state object keeps the flows it was first built
    // with.
    return remember {
        ProfileScreenState(
            authState = AuthHandler.shared().authState,
            myBusiness = businessRepository.myBusiness,
            allMyBusiness = businessRepository.allMyBusiness,
        )
    }
}
