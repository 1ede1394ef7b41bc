/*
 * Two small Compose pills, each a single Text styled with theme colours through clip, fill, a
 * one-dp border and padding. StatusChip draws text, fill and border from one colour chosen by its
 * online flag, while InfoPill keeps a fixed surface and border and tints only its text.
 */
package io.miteren.mfa.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.miteren.mfa.ui.theme.fleetBorder
import io.miteren.mfa.ui.theme.fleetGreen
import io.miteren.mfa.ui.theme.fleetMuted
import io.miteren.mfa.ui.theme.fleetRed
import io.miteren.mfa.ui.theme.fleetSurfaceHigh

/** Small rounded status pill, green when online and red otherwise. */
@Composable
fun StatusChip(label: String, online: Boolean, modifier: Modifier = Modifier) {
    val color = if (online) fleetGreen else fleetRed
    // The 999.dp radius exceeds any pill height, so Compose clamps it and both ends round fully;
    // clip comes before background so the fill is cut to that shape.
    Text(
        text = "● $label",
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = color
    )
}

/** Subtle bordered pill showing a short text. */
@Composable
fun InfoPill(text: String, tint: Color = fleetMuted, modifier: Modifier = Modifier) {
    // Unlike StatusChip, corners stay at 10.dp, giving a rounded rectangle rather than a capsule.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(fleetSurfaceHigh)
            .border(1.dp, fleetBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = tint
    )
}
