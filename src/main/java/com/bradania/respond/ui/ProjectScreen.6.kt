package com.bradania.respond.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

/**
 * One round's document: its intro lines inside a closed disclosure, then each section with
 * its title and its points, each point under a divider.
 */
@Composable
private fun RoundContent(round: RespondView.Round, model: ProjectModel) {
    val C = localColors.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With no intro lines the disclosure is left out entirely.
        if (round.intro.isNotEmpty()) {
            // The intro lines sit above the sections.
            Disclosure(t("sectionLetter"), startOpen = false, enabled = false) {
                // One container around all lines lets a selection span several lines.
                SelectionContainer {
                    Column(
                        Modifier.padding(top = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (line in round.intro)
                            Text(
                                line,
                                Modifier.fillMaxWidth(),
                                color = C.ink2,
                                style = MaterialTheme.typography.bodyMedium.ofContent(),
                            )
                    }
                }
            }
        }
        for (section in round.sections) {
            // The 12 dp gap applies only between sections and the intro, not within a section.
            Column {
                Text(
                    section.title,
                    Modifier.padding(top = 6.dp, bottom = 2.dp),
                    color = C.ink2,
                    style =
                        MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                )
                for (point in section.points) {
                    // Keying by point id keeps each PointCard's remembered state with its point,
                    // not its position, when points are added, removed or reordered.
                    key(point.id) {
                        // The divider sits inside the key so it moves with its card; every point,
                        // the first included, gets one above it.
                        HorizontalDivider(color = C.line)
                        PointCard(point, model)
                    }
                }
            }
        }
    }
}
