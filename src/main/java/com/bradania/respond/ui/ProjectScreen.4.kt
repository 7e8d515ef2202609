package com.bradania.respond.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

// Draws one comment: its anchor, its text, its replies, the status menu and the note field.
@Composable
private fun CommentCard(comment: RespondView.Comment, model: ProjectModel) {
    val pal = LocalColors.current
    Column(
        modifier = Modifier.padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // quoted anchor: a thin accent rule alongside ink2 text. Three lines at most.
        if (comment.anchor.isNotEmpty()) {
            // Min intrinsic height makes the row exactly as tall as the anchor text, so the rule's
            // fillMaxHeight below spans the text and no more.
            Row(Modifier.height(IntrinsicSize.Min)) {
                Box(
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(pal.mark)
                )
                // Weight gives the text all the width left after the 3 dp rule, so the three-line
                // ellipsis cuts at the row's edge.
                Text(
                    comment.anchor,
                    style = MaterialTheme.typography.bodySmall.ofContent(),
                    color = pal.ink2,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                )
            }
        }

        // main body, dimmed once the comment is done or needs no change
        Paragraphs(comment.text, done = comment.status == "done" || comment.status == "no-change")

        // replies: bold author, indented
        for (reply in comment.replies) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        // An empty author shows a dash, so the reply never opens with bare spaces.
                        append(reply.author.ifEmpty { "—" })
                    }
                    // Author and text share one Text, so a long reply wraps under the name rather
                    // than beside it.
                    append("  ")
                    append(reply.text)
                },
                style = MaterialTheme.typography.bodySmall.ofContent(),
                color = pal.ink2,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp),
            )
        }

        // one quiet line under the text: status menu and the resolved seal
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            StatusMenu(comment.status) { model.setStatus(comment, it) }
            // The seal depends only on the resolved flag, not on the status, so it can appear next
            // to any status.
            if (comment.resolved) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // No content description: the word beside the icon already says "resolved".
                    Icon(RespondIcons.seal, null, Modifier.size(14.dp), pal.ink2)
                    Text(t("resolvedInWord"), style = MaterialTheme.typography.labelSmall, color = pal.ink2)
                }
            }
        }

        // note field
        NoteField(comment.note) { model.setNote(comment, it) }
    }
}
