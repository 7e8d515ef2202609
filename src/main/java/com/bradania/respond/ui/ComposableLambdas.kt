package com.bradania.respond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each val holds one composable lambda that captures no state. As a property of an object it is
 * built once, so every caller and every recomposition gets the same instance.
 */
internal object ComposableLambdas {
    /**
     * Takes a toggle value and its callback, ignores both and emits no UI.
     */
    internal val `lambda-1`: @Composable (toggle: Boolean, onToggle: Function0<Unit>) -> Unit =
        { _: Boolean, _: Function0<Unit> ->
        }

    internal object SheetsKt {
        internal val `lambda-1`: @Composable () -> Unit = {
            Text(text = t("renameTitle"))
        }

        /**
         * RowScope receiver: the label is laid out as row content inside the caller's row.
         */
        internal val `lambda-2`: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Clipboard, label = t("pasteFromClipboard"))
        }

        internal val `lambda-3`: @Composable () -> Unit = {
            Spacer(modifier = Modifier.width(width = 8.dp))
        }
    }

    internal object ProjectScreenKt {
        /**
         * contentDescription is null on every icon here, so screen readers skip it. The
         * neighbouring t() text carries the meaning.
         */
        internal val `lambda-1`: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Pencil, contentDescription = null)
        }

        internal val `lambda-2`: @Composable () -> Unit = {
            Text(text = t("rename"))
        }

        internal val `lambda-3`: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Doc, contentDescription = null)
        }

        internal val `lambda-4`: @Composable () -> Unit = {
            Text(text = t("documentOpen"))
        }

        internal val `lambda-5`: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Clipboard, contentDescription = null)
        }

        internal val `lambda-6`: @Composable () -> Unit = {
            Text(text = t("letterNextRound"))
        }

        /**
         * 18.dp is smaller than Material's default 24.dp icon size, so the icon fits beside the
         * label in the same row.
         */
        internal val `lambda-7`: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = RespondIcons.Refresh,
                contentDescription = null,
                modifier = Modifier.size(size = 18.dp),
            )
        }

        /**
         * Same key as lambda-6, but placed in a row rather than as a standalone slot.
         */
        internal val `lambda-8`: @Composable RowScope.() -> Unit = {
            Text(text = t("letterNextRound"))
        }

        internal val `lambda-9`: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Clipboard, label = t("newFromLetter"))
        }

        internal val `lambda-10`: @Composable () -> Unit = {
            Text(text = t("mergeWithPrevious"))
        }

        internal val `lambda-11`: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.MergeUp, contentDescription = null)
        }

        internal val `lambda-12`: @Composable () -> Unit = {
            Text(text = t("splitInTwo"))
        }

        internal val `lambda-13`: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Scissors, contentDescription = null)
        }

        internal val `lambda-14`: @Composable () -> Unit = {
            Icon(
                imageVector = RespondIcons.Check,
                contentDescription = null,
                modifier = Modifier.size(size = 18.dp),
            )
        }

        internal val `lambda-15`: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Table, label = t("copyTable"))
        }
    }

    internal object RespondAppKt {
        internal val `lambda-1`: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Clipboard, contentDescription = null)
        }

        internal val `lambda-2`: @Composable () -> Unit = {
            Text(text = t("newFromLetter"))
        }

        internal val `lambda-3`: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Doc, contentDescription = null)
        }

        internal val `lambda-4`: @Composable () -> Unit = {
            Text(text = t("newFromDocument"))
        }

        internal val `lambda-5`: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Sparkles, contentDescription = null)
        }

        internal val `lambda-6`: @Composable () -> Unit = {
            Text(text = t("openSample"))
        }

        /**
         * Emits no UI.
         */
        internal val `lambda-7`: @Composable () -> Unit = {
        }

        /**
         * Emits no UI.
         */
        internal val `lambda-8`: @Composable () -> Unit = {
        }

        internal val `lambda-9`: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Clipboard, label = t("newFromLetter"))
        }

        internal val `lambda-10`: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Doc, label = t("newFromDocument"))
        }
    }
}
