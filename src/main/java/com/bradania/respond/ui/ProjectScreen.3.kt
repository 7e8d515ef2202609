package com.bradania.respond.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondView

@Composable
private fun DocumentCard(model: ProjectModel, view: RespondView) {
    val c = colors
    Card {
        // Edited is true only when the project has its own name; otherwise the localized default
        // title is shown.
        CardHeading(
            title = model.project.documentName ?: t("documentTitle"),
            progress = view.comments?.progress,
            edited = model.project.documentName != null,
        )
        model.documentMessage?.let { message ->
            Text(message, color = c.ink2, style = MaterialTheme.typography.bodySmall)
        }
        // A null comments value renders nothing at all, while an empty group list shows the empty
        // message, so "not loaded" and "no comments" stay distinct.
        view.comments?.let { comments ->
            if (comments.groups.isEmpty()) {
                Text(
                    t("commentsEmpty"),
                    color = c.ink2,
                )
            }
            comments.groups.forEach { group ->
                Column {
                    Text(
                        group.author.ifEmpty { "—" },
                        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                        color = c.ink2,
                        style = ofContent(MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)),
                    )
                    group.comments.forEach { comment ->
                        // Keyed by id so each card keeps its state when the list changes.
                        key(comment.id) {
                            // The divider sits inside the keyed block so it moves with its
                            // comment, and one precedes even the first comment.
                            HorizontalDivider(color = c.line)
                            CommentCard(comment, model)
                        }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("documentPrivacy"),
                modifier = Modifier.weight(1f),
                color = c.ink2,
                style = MaterialTheme.typography.labelSmall,
            )
            // Rereading needs a stored location, so the button appears only when one exists.
            model.project.documentLocation?.let {
                Spacer(Modifier.width(8.dp))
                val rereadLabel = t("documentReread")
                QuietButton(
                    onClick = { model.reread() },
                    modifier = Modifier.semantics { contentDescription = rereadLabel },
                ) { Text(t("documentReread")) }
            }
        }
    }
}

@Composable
private fun CommentCard(
    comment: RespondView.Comment,
    model: ProjectModel,
) {
}
