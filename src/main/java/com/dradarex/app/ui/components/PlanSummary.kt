package com.dradarex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradarex.app.core.network.PlanDto
import com.dradarex.app.ui.theme.GoldPrimary
import com.dradarex.app.ui.theme.SurfaceElevated

/** The plan an access token carries: name, price, validity and features. */
@Composable
fun PlanSummary(plan: PlanDto) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = SurfaceElevated)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Plan: ${plan.name ?: plan.id ?: "-"}", color = GoldPrimary, style = MaterialTheme.typography.titleLarge)
            if (plan.price != null) Text("${plan.price} ${plan.currency.orEmpty()}")
            plan.validityDays?.let { Text("Valid for $it days") }
            plan.features.orEmpty().forEach { Text("• $it") }
        }
    }
}
