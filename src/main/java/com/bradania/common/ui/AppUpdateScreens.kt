package com.bradania.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The full-screen gate of a required update: its title, the server's message and the way out. */
@Composable
fun AppUpdateBlock(model: AppUpdateModel, texts: UpdateTexts, icon: @Composable () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Box(
        Modifier.fillMaxSize().background(scheme.background).windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 480.dp).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            icon()
            Text(texts.requiredTitle, color = scheme.onBackground, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Text(model.message(texts), color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            Button({ model.update() }) { Text(texts.action) }
        }
    }
}

/** A recommended update, shown while [AppUpdateModel.notice] is set: followed, or put off. */
@Composable
fun AppUpdateNotice(model: AppUpdateModel, texts: UpdateTexts) {
    val notice = model.notice ?: return
    AlertDialog(
        onDismissRequest = { model.dismissNotice() },
        title = { Text(texts.availableTitle) },
        text = { Text(texts.availableBody(notice.version.orEmpty())) },
        confirmButton = { TextButton({ model.update(notice) }) { Text(texts.action) } },
        dismissButton = { TextButton({ model.dismissNotice() }) { Text(texts.later) } },
    )
}
