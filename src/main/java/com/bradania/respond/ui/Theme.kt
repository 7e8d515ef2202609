/*
 * Sets up the app's Compose theme and a small set of shared widgets built on it. RespondTheme
 * turns one RespondColors palette into a Material color scheme and provides the core, the palette
 * and a layout direction taken from the core to everything inside it. The widgets below read
 * LocalColors directly instead of going through MaterialTheme, so they follow the same palette.
 * t() reads LocalCore, so it must run inside RespondTheme or it throws.
 */
package com.bradania.respond.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.respond.core.RespondCore

/**
 * Defaults to the light palette, so widgets used outside RespondTheme, such as in previews, still
 * draw instead of failing.
 */
internal val LocalColors = staticCompositionLocalOf { RespondColors(dark = false) }
/**
 * Has no usable default: reading it without a provider above throws, and RespondTheme is the
 * provider here.
 */
val LocalCore = staticCompositionLocalOf<RespondCore> { error("no RespondCore") }
/**
 * RespondTheme does not provide this one, so a caller must wrap the content with its own provider
 * before anything reads it.
 */
val LocalPlatform = staticCompositionLocalOf<RespondPlatform> { error("no RespondPlatform") }

/**
 * Reads the translation for [key] from the current [RespondCore].
 */
@Composable
fun t(key: String): String = LocalCore.current.t(key)

/**
 * dark follows the system setting unless a caller passes it, and the text direction of the whole
 * tree comes from core.isRightToLeft rather than from the device locale.
 */
@Composable
fun RespondTheme(
    core: RespondCore,
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = RespondColors(dark)
    // Both branches map the same roles to the same palette fields, so they differ only in the base
    // scheme's defaults for roles not listed. The surface container roles are set so that Material
    // components drawing on them use surface or soft.
    val scheme = if (dark) darkColorScheme(
        primary = colors.accent,
        onPrimary = colors.onAccent,
        secondaryContainer = colors.soft,
        background = colors.ground,
        onBackground = colors.ink,
        surface = colors.surface,
        onSurface = colors.ink,
        onSurfaceVariant = colors.ink2,
        error = colors.danger,
        outline = colors.line,
        surfaceContainer = colors.surface,
        surfaceContainerHigh = colors.surface,
        surfaceContainerHighest = colors.soft,
    ) else lightColorScheme(
        primary = colors.accent,
        onPrimary = colors.onAccent,
        secondaryContainer = colors.soft,
        background = colors.ground,
        onBackground = colors.ink,
        surface = colors.surface,
        onSurface = colors.ink,
        onSurfaceVariant = colors.ink2,
        error = colors.danger,
        outline = colors.line,
        surfaceContainer = colors.surface,
        surfaceContainerHigh = colors.surface,
        surfaceContainerHighest = colors.soft,
    )
    // The layout direction is provided here, around MaterialTheme, so every Row, padding and
    // arrangement in the content mirrors when the core is right-to-left.
    CompositionLocalProvider(
        LocalCore provides core,
        LocalColors provides colors,
        LocalLayoutDirection provides
            if (core.isRightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/**
 * A full-width panel with a 12dp rounded surface, a 1dp line border and 16dp inner padding, with a
 * 12dp gap between its children.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalColors.current
    val shape = RoundedCornerShape(12.dp)
    // Padding comes after background and border in the chain, so the content is inset inside the
    // border rather than the border sitting inside the padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, shape)
            .border(1.dp, colors.line, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * Lets the text direction follow the content instead of the layout direction.
 */
fun TextStyle.ofContent(): TextStyle =
    copy(textDirection = TextDirection.Content)

/**
 * Heading with a small marker bar and optional trailing text.
 */
@Composable
fun CardHeading(text: String, trailing: String? = null, fromContent: Boolean = false) {
    val colors = LocalColors.current
    // With SpaceBetween the trailing text sits at the far end when both parts fit on one line, and
    // wraps under the heading with a 4dp gap when they do not.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // The 12dp end padding keeps a gap between the heading and the trailing text when they
        // share a line.
        Row(
            modifier = Modifier.padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A 4dp-wide bar at least 16dp tall, which grows with the row if the title wraps.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .heightIn(min = 16.dp)
                    .background(colors.mark, RoundedCornerShape(2.dp)),
            )
            // When fromContent is set the title takes its direction from its own text, so a
            // right-to-left title still reads correctly inside a left-to-right layout. The heading
            // semantics let accessibility services jump between card headings.
            Text(
                text = text,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                    .let { if (fromContent) it.ofContent() else it },
                color = colors.ink,
                modifier = Modifier.semantics { heading() },
            )
        }
        // With no trailing text the FlowRow holds only the heading group.
        if (trailing != null) {
            Text(trailing, color = colors.ink2, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Filled accent button with a 44dp minimum height. Only the enabled colors are overridden, so the
 * disabled look comes from ButtonDefaults.
 */
@Composable
fun PrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = LocalColors.current
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.accent,
            contentColor = colors.onAccent,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
        content = content,
    )
}

/**
 * Outlined counterpart to PrimaryButton: surface fill, ink content, a 1dp line border and a lower
 * 36dp minimum height.
 */
@Composable
fun QuietButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = LocalColors.current
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 36.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.surface,
            contentColor = colors.ink,
        ),
        border = BorderStroke(1.dp, colors.line),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        content = content,
    )
}

/**
 * Button content with a leading icon followed by a text label.
 */
@Composable
fun IconLabel(icon: ImageVector, label: String) {
    // contentDescription is null because the label text beside it already names the action for
    // accessibility services.
    Icon(
        icon,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    // This spacer only gives a horizontal gap when the caller lays the children out in a row, as a
    // button's RowScope content does.
    Spacer(Modifier.width(8.dp))
    Text(label)
}
