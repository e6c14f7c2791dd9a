package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commerce.CommerceAccess
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private enum class StoreTab(val label: String) {
    Overview("Overview"),
    Approvals("Approvals"),
    Activity("Activity"),
    Policy("Policy & caps"),
    Triggers("Triggers");
}

@Composable
fun StoreAgentScreen(service: CommerceAgentService) {
    val state by service.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The saver persists the entry name, and restore uses valueOf, which throws on an unknown
    // name. Renaming or removing an entry can therefore crash restoring saved state.
    var tab by rememberSaveable(stateSaver = androidx.compose.runtime.saveable.Saver<StoreTab, String>(
        save = { it.name },
        restore = { StoreTab.valueOf(it) },
    )) { mutableStateOf(StoreTab.Overview) }

    LaunchedEffect(Unit) { service.refreshAll(); service.summary() }
    // Poll approvals only while access is granted.
    LaunchedEffect(Unit) {
        // The loop runs until the screen leaves composition, which cancels the effect.
        while (true) {
            delay(20_000)
            // State is read through the delegate on each pass, so the check sees the current
            // access rather than the value at launch. The first poll waits 20 s because the effect
            // above already loads everything.
            if (state.access == CommerceAccess.Granted) service.refreshApprovals()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageHeader(
            title = "Store Agent",
            subtitle = "Activate your agent, watch the value it returns, and keep the caps — before and after it acts",
            trailing = { GhostButton("Refresh", onClick = { scope.launch { service.refreshAll(); service.summary() } }) },
        )

        when (state.access) {
            // Both states show the gate. The flag only lets the panel tell a signed-out user from
            // a forbidden one.
            CommerceAccess.SignedOut, CommerceAccess.Forbidden -> {
                StoreGatePanel(
                    signedOut = state.access == CommerceAccess.SignedOut,
                    onSignIn = { scope.launch { service.signIn() } },
                )
            }
            else -> {
                // The selected index comes from ordinal and the tabs are built from entries in the
                // same order, so declaration order alone sets both.
                PrimaryTabRow(selectedTabIndex = tab.ordinal) {
                    StoreTab.entries.forEach { t ->
                        Tab(
                            selected = tab == t,
                            onClick = { tab = t },
                            modifier = Modifier.heightIn(min = 44.dp),
                            text = {
                                Text(
                                    if (t == StoreTab.Approvals && state.pendingApprovals.isNotEmpty()) "${t.label} (${state.pendingApprovals.size})" else t.label,
                                )
                            },
                        )
                    }
                }
                Spacer(Modifier.height(AiSpacing.lg))
                when (tab) {
                    StoreTab.Overview -> OverviewTab(service)
                    StoreTab.Approvals -> ApprovalsTab(service)
                    StoreTab.Activity -> ActivityTab(service)
                    StoreTab.Policy -> PolicyTab(service)
                    StoreTab.Triggers -> TriggersTab(service)
                }
            }
        }
    }
}
