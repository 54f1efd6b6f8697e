/*
 * Keeps the fixed, stateless pieces of the plan screen as composable lambda values rather than
 * functions. The receiver type of each value decides where it can be passed. LazyItemScope values
 * go straight into the item(content = ...) call of LazyColumn, the RowScope value goes into a
 * button's content slot, and a plain value is invoked like a function inside any layout.
 */
package com.dradarex.app.ui.screens.lectures.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradarex.app.ui.theme.GoldPrimary

/**
 * Holds content lambdas that capture no state, so each is built once and every composition
 * receives the same instance.
 */
object PlanTabPieces {
    /**
     * Title and subtitle stack in a column with a 2 dp gap. Both take their text style from the
     * current MaterialTheme, with the colour overridden.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(top = 4.dp)) {
            Text(
                text = "Subscription & Access Plan",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "Your live entitlement and validity status",
                color = Color(0xFF94A3B8),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    internal val headerSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    /**
     * RowScope receiver: only usable as content of a Row-based slot.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Retry Connection",
            color = GoldPrimary,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * One colour constant is used three times: at full strength for the text, at 0.25 alpha for
     * the border and at 0.12 alpha for the fill. Clip comes before background so the fill follows
     * the 4 dp rounded corners, and padding comes after border so it adds space inside the
     * outline.
     */
    internal val syncedBadge: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF38BDF8).copy(alpha = 0.12f))
                .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.25f), RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp)
        ) {
            // The explicit 9.sp size and bold weight take precedence over the labelSmall values.
            Text(
                text = "Synced",
                color = Color(0xFF38BDF8),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
