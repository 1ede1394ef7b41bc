/*
 * Shows a swipeable three-page introduction with a skip action at the top, a pager of icon, title
 * and body pages, a row of position dots and a full-width button. One pager state links the pager,
 * the dots and the button. The dots highlight the current page. The button moves forward one page
 * with an animation until the last page, where it calls onContinue instead. onSkip can be tapped
 * from any page, and what both callbacks do is left to the caller.
 */
package io.miteren.mfa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.miteren.mfa.R
import io.miteren.mfa.ui.theme.fleetBg
import io.miteren.mfa.ui.theme.fleetCyan
import io.miteren.mfa.ui.theme.fleetGradient
import io.miteren.mfa.ui.theme.fleetMuted
import io.miteren.mfa.ui.theme.fleetSurface
import kotlinx.coroutines.launch

@Composable
fun OnboardingScreen(
    onContinue: () -> Unit,
    onSkip: () -> Unit
) {
    // List order is page order, and pages.size drives pageCount, the dot count and lastIndex, so
    // adding an entry extends the pager, the dots and the button logic together.
    val pages = listOf(
        OnboardPage(Icons.Filled.Shield, "Approve Windows sign-ins", "Push notifications with voice alerts — approve or deny in one tap."),
        OnboardPage(Icons.Filled.Fingerprint, "Offline TOTP codes", "Works without internet. Your 6-digit code refreshes every 30 seconds."),
        OnboardPage(Icons.Filled.NotificationsActive, "Always protected", "Background guard listens for sign-in requests even when the app is minimized.")
    )
    // pageCount is a lambda that the pager reads when it needs the count; here it returns 3.
    val pagerState = rememberPagerState(pageCount = { pages.size })
    // animateScrollToPage is a suspend function and onClick is not, so the button's scroll is
    // launched in this composition-bound scope.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().background(fleetBg).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TextButton(onClick = onSkip) { Text(stringResource(R.string.onboarding_skip)) }
        }

        // weight(1f) gives the pager whatever height is left after the skip row, dots, spacer and
        // button, which pushes those to the top and bottom edges.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { index ->
            val page = pages[index]
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .background(fleetGradient, shape = RoundedCornerShape(28.dp))
                        .padding(22.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The null contentDescription marks the icon as decorative, since the title
                    // text below carries the meaning.
                    Icon(
                        page.icon,
                        contentDescription = null,
                        modifier = Modifier.height(48.dp),
                        tint = fleetBg
                    )
                }
                Spacer(Modifier.height(28.dp))
                Text(page.title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(
                    page.body,
                    color = fleetMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // Draws one dot per page using only the index, and recomposes whenever
            // pagerState.currentPage changes.
            pages.forEachIndexed { index, _ ->
                val color = if (pagerState.currentPage == index) fleetCyan else fleetSurface
                // Each dot's width is 8% of the row's width, and the 99dp corner radius is larger
                // than half the 8dp height, so both ends come out fully round.
                Box(
                    modifier = Modifier
                        .padding(4.dp)
                        .height(8.dp)
                        .fillMaxWidth(0.08f)
                        .background(color, shape = RoundedCornerShape(99.dp))
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        // With three pages lastIndex is 2, so a tap on page 0 scrolls to 1, a tap on page 1
        // scrolls to 2, and a tap on page 2 calls onContinue.
        Button(
            onClick = {
                if (pagerState.currentPage < pages.lastIndex) {
                    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                } else {
                    onContinue()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = fleetCyan, contentColor = fleetBg)
        ) {
            // The label stays the same on every page, including the last page, where the tap
            // finishes the screen rather than advancing it.
            Text(stringResource(R.string.onboarding_continue))
        }
    }
}
