package com.bradania.respond.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

@Composable
private fun LetterCard(
    model: ProjectModel,
    view: RespondView,
    onPaste: () -> Unit,
    onClear: () -> Unit,
) {
    val colors = LocalColors.current
    Card {
        CardHeading(t("letterTitle"), view.letter?.progress)
        // Read into a local so the null check smart-casts and the branch uses the value that was
        // checked.
        val letter = view.letter
        if (letter != null) {
            // The split notice shows only while a letter exists.
            model.justSplit?.let {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(RespondIcons.checkCircle, null, Modifier.size(16.dp), tint = colors.ink2)
                    Text(it, color = colors.ink2, style = MaterialTheme.typography.bodySmall)
                }
            }
            letter.rounds.forEach { round ->
                key(round.round) {
                    // Untitled rounds render inline; only titled ones get a Disclosure.
                    val title = round.title
                    if (title != null) {
                        Disclosure(title, round.latest, true) { RoundContent(round, model) }
                    } else {
                        RoundContent(round, model)
                    }
                }
            }
            // SpaceBetween puts paste and clear at opposite ends and wraps them when the row is
            // too narrow.
            FlowRow(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                QuietButton(onClick = onPaste) { Text(t("pasteAnotherRound")) }
                TextButton(onClick = onClear) {
                    Text(
                        t("clearLetter"),
                        color = colors.danger,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        } else {
            Text(t("letterPlaceholder"), color = colors.ink2, style = MaterialTheme.typography.bodyMedium)
            // Tests find the paste button by this tag, so changing it breaks them.
            PrimaryButton(onClick = onPaste, modifier = Modifier.testTag("ui.letter.paste")) { Text(t("pasteLetter")) }
            Text(t("letterPrivacy"), color = colors.ink2, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun RoundContent(round: RespondView.Round, model: ProjectModel) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        round.raw?.let { paper ->
            Box(
                Modifier
                    .paperBackground(LocalColors.current)
                    .topLeftHairline(LocalColors.current)
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                Text(paper, color = LocalColors.current.inkFaint, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = inkFont))
            }
        }
        round.comments.forEachIndexed { index, comment ->
            key(comment.id) { CommentCard(index, comment, model) }
        }
    }
}

@Composable
private fun CommentCard(index: Int, comment: RespondView.Comment, model: ProjectModel) {
    val colors = LocalColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, colors.hairline, RoundedCornerShape(RespondTokens.Radius.sm))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CommentHeader(index, comment.tag, tagStyle(comment.tag), comment.location, size = 13)
        Box(
            Modifier
                .paperBackground(colors)
                .fillMaxWidth()
                .padding(end = 8.dp)
                .padding(10.dp),
        ) {
            Text(comment.body, style = MaterialTheme.typography.bodyMedium)
        }
        // Only the first missing field is named, and nothing shows when the list is empty.
        if (comment.missingFields.isNotEmpty()) {
            Text(
                tf("commentMissingOne", comment.missingFields.first()),
                color = colors.danger,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            RespondSegmented(
                model.commentStatusOptions.map { SegmentOpt(it.label, it.status) },
                comment.status,
            ) { model.setCommentStatus(comment.id, it) }
            // The field always shows comment.note, so typed text appears only after setCommentNote
            // is reflected back in the view.
            OutlinedTextField(
                comment.note,
                { model.setCommentNote(comment.id, it) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text(t("notePlaceholder"), style = MaterialTheme.typography.labelSmall) },
                textStyle = MaterialTheme.typography.labelSmall,
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = colors.ink,
                    unfocusedIndicatorColor = colors.hairline,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                ),
            )
        }
    }
}
