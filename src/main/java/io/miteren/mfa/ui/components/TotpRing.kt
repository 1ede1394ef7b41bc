/*
 * Draws the current code in a 200 dp circle, with a grey full track and a coloured arc that
 * shrinks as the step runs out. Below the code it shows the seconds left. Callers redraw it with
 * new values, since it keeps no state of its own.
 */
package io.miteren.mfa.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.miteren.mfa.ui.theme.fleetBorder
import io.miteren.mfa.ui.theme.fleetCyan
import io.miteren.mfa.ui.theme.fleetMuted
import io.miteren.mfa.ui.theme.fleetRed

/** The code inside a ring whose sweep shows secondsLeft of the 30-second step. */
@Composable
fun TotpRing(code: String, secondsLeft: Int) {
    // Out-of-range input is clamped. For example, 15 seconds gives 180 degrees, 30 gives a full
    // ring, and 0 gives no arc.
    val sweep = 360f * secondsLeft.coerceIn(0, 30) / 30f
    // The arc turns fleetRed for the last 5 seconds of a step.
    val color = if (secondsLeft <= 5) fleetRed else fleetCyan
    Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = Stroke(width = 10.dp.toPx(), cap = StrokeCap.Round)
            drawArc(fleetBorder, 0f, 360f, useCenter = false, style = stroke)
            // In Compose, 0 degrees points right, so starting at -90 begins the arc at the top and
            // sweeps it clockwise.
            drawArc(color, -90f, sweep, useCenter = false, style = stroke)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The code is split into groups of three, so "123456" reads "123 456". Tests search
            // for the same grouped form.
            Text(
                code.chunked(3).joinToString(" "),
                style = MaterialTheme.typography.headlineLarge,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
            )
            Text("${secondsLeft}s", color = fleetMuted, style = MaterialTheme.typography.labelMedium)
        }
    }
}
