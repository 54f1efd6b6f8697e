/*
 * Draws one clickable lecture row: a fixed 96×54 dp thumbnail box on the left and a text column
 * that fills the remaining width. The isUnlocked flag drives three things together: the thumbnail
 * colour, its play mark or Locked label, and the extra "Not in your plan" line. The whole card
 * forwards taps to onClick whatever that flag is.
 */
package com.dradarex.app.ui.screens.lectures.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dradarex.app.core.network.LectureDto
import com.dradarex.app.ui.theme.AmberWarning
import com.dradarex.app.ui.theme.BorderSubtle
import com.dradarex.app.ui.theme.CyanDark
import com.dradarex.app.ui.theme.SurfaceElevated
import com.dradarex.app.ui.theme.TextSecondary

/** One lecture: a thumbnail placeholder, title, channel, instructor, duration and likes. */
@Composable
fun LectureCard(lecture: LectureDto, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = SurfaceElevated)
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(96.dp, 54.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (lecture.isUnlocked) CyanDark else BorderSubtle),
                contentAlignment = Alignment.Center
            ) { Text(if (lecture.isUnlocked) "▶" else "Locked") }
            // weight(1f) gives the column all the width left after the fixed box and the 12 dp
            // gap, so a long title wraps instead of pushing the thumbnail aside.
            Column(Modifier.weight(1f)) {
                Text(lecture.title, style = MaterialTheme.typography.titleLarge)
                // listOfNotNull drops missing parts before joining. For example, channel "A", no
                // actor and duration "12:30" gives "A · 12:30"; if all three are null, the line is
                // empty.
                Text(
                    listOfNotNull(lecture.channel?.name, lecture.actor?.name, lecture.duration).joinToString(" · "),
                    color = TextSecondary
                )
                // likesCount and likePercentage are printed as given, with no rounding or range
                // check here.
                Text("♥ ${lecture.likesCount} · ${lecture.likePercentage}% liked", color = TextSecondary)
                if (!lecture.isUnlocked) Text("Not in your plan", color = AmberWarning)
            }
        }
    }
}
