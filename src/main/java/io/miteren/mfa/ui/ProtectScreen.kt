/*
 * Renders the main authenticator screen from one UiState snapshot: greeting and account line,
 * connection and score pills, a status or error line, the TOTP card, and the list of pending push
 * approvals. ProtectScreen reads every value from state and keeps no state of its own beyond the
 * scroll position. Taps leave through onApprove and onDeny, carrying the tapped PushItem. Each
 * pending item is drawn by PremiumPushCard, which gets only a busy flag and two no-argument
 * callbacks already bound to that item. Countdowns and spinners change only when the caller passes
 * a new UiState.
 */
package io.miteren.mfa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.miteren.mfa.data.PushItem
import io.miteren.mfa.ui.components.InfoPill
import io.miteren.mfa.ui.components.StatusChip
import io.miteren.mfa.ui.components.TotpRing
import io.miteren.mfa.ui.theme.fleetAmber
import io.miteren.mfa.ui.theme.fleetBg
import io.miteren.mfa.ui.theme.fleetBorder
import io.miteren.mfa.ui.theme.fleetCyan
import io.miteren.mfa.ui.theme.fleetGreen
import io.miteren.mfa.ui.theme.fleetMuted
import io.miteren.mfa.ui.theme.fleetRed
import io.miteren.mfa.ui.theme.fleetSurface
import io.miteren.mfa.ui.theme.fleetSurfaceHigh
import io.miteren.mfa.viewmodel.UiState

/**
 * Stateless screen: the caller owns UiState and decides what approving or denying a PushItem does.
 */
@Composable
fun ProtectScreen(
    state: UiState,
    onApprove: (PushItem) -> Unit,
    onDeny: (PushItem) -> Unit,
) {
    // verticalScroll comes before padding, so the 20dp inset is part of the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(fleetBg)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Hello, ${state.displayName}", style = MaterialTheme.typography.titleLarge)
        Text("${state.username} · ${state.domain}", color = fleetMuted, style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(16.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The second argument is true when online or when offline TOTP is enabled, so an
            // offline device with offline TOTP passes the same true as an online one.
            StatusChip(
                if (state.isOnline) "Online" else "Offline",
                state.isOnline || state.offlineTotp,
            )
            InfoPill("Score ${state.securityScore}%", fleetGreen)
            if (state.offlineTotp) {
                InfoPill("Offline TOTP", fleetCyan)
            }
        }
        Spacer(Modifier.height(8.dp))
        // A non-null error replaces the status and sync text and turns red; otherwise status
        // "Ready" with lastSync "now" reads "Ready · Sync now" in muted color.
        Text(
            text = state.error ?: "${state.status} · Sync ${state.lastSync}",
            color = if (state.error != null) fleetRed else fleetMuted,
            style = MaterialTheme.typography.bodySmall,
        )

        // The spacer sits inside let, so no gap is left when there is no action message.
        state.actionMessage?.let { msg ->
            Spacer(Modifier.height(8.dp))
            Text(msg, color = fleetGreen, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(20.dp))

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, fleetBorder, RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = fleetSurface),
        ) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Authenticator code", color = fleetMuted, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                // When allowTotp is false, the code and its countdown are not shown at all, only
                // the policy notice.
                if (state.allowTotp) {
                    TotpRing(state.totpCode, state.totpSecondsLeft)
                } else {
                    Text("TOTP disabled by policy", color = fleetAmber)
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Push approvals", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))

        // Policy is checked first: with push disallowed, pending requests are not listed even if
        // the list is non-empty.
        if (!state.allowPush) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = fleetSurfaceHigh)) {
                Text("Push MFA disabled by policy.", color = fleetAmber, modifier = Modifier.padding(16.dp))
            }
        } else if (state.pending.isEmpty()) {
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = fleetSurface),
            ) {
                Text(
                    "When Windows sign-in requests approval, it appears here instantly.",
                    color = fleetMuted,
                    modifier = Modifier.padding(18.dp),
                )
            }
        } else {
            // Only the card whose challengeId equals respondingId is marked busy, so other
            // requests stay answerable while one response is in flight. The lambdas capture push,
            // so each card reports its own item.
            state.pending.forEach { push ->
                PremiumPushCard(
                    push = push,
                    busy = state.respondingId == push.challengeId,
                    onApprove = { onApprove(push) },
                    onDeny = { onDeny(push) },
                )
                // A 12dp spacer follows every card, including the last one.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Card for one pending sign-in request; it has no state and relies on the caller for busy and the
 * countdown value.
 */
@Composable
fun PremiumPushCard(
    push: PushItem,
    busy: Boolean,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, fleetBorder, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = fleetSurfaceHigh),
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.DesktopWindows, null, tint = fleetCyan)
                Text("Windows sign-in", color = fleetMuted, style = MaterialTheme.typography.labelMedium)
            }
            Text(push.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // The hostname line is omitted entirely when hostname is null.
            push.hostname?.let {
                Text(it, color = fleetMuted, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(8.dp))
            // At 15 seconds or fewer the countdown turns red, so 16 shows cyan and 15 shows red.
            Text(
                "${push.secondsLeft}s remaining",
                color = if (push.secondsLeft <= 15) fleetRed else fleetCyan,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // Both buttons share the busy flag, so neither Deny nor Approve can be tapped
                // until busy clears.
                OutlinedButton(onClick = onDeny, enabled = !busy, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.Cancel, null)
                    Text(" Deny")
                }
                Button(
                    onClick = onApprove,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = fleetCyan, contentColor = fleetBg),
                ) {
                    // While busy, the spinner replaces the Approve icon and label; Deny keeps its
                    // label and is only disabled.
                    if (busy) {
                        CircularProgressIndicator(Modifier.height(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.CheckCircle, null)
                        Text(" Approve")
                    }
                }
            }
        }
    }
}
