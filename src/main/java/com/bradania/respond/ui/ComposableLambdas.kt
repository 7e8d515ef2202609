/*
 * Holds ready-made composable lambdas for text labels, icons, labelled icons and spacing. They are
 * grouped in nested objects by where they are used: sheets, the project screen and the app shell.
 * Each lambda is built once as a property of a singleton object, so a caller that passes it as
 * slot content hands over the same instance every time instead of allocating a new lambda on each
 * composition. Labels come from t with a fixed key, and icons come from RespondIcons. None of the
 * lambdas reads or shares state, so they can be used in any order.
 */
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

internal object ComposableLambdas {
    /**
     * Accepts the toggle state and its callback but ignores both and emits nothing, which gives a
     * slot of this shape an empty body.
     */
    internal val emptyToggle: @Composable (toggle: Boolean, onToggle: Function0<Unit>) -> Unit =
        { _: Boolean, _: Function0<Unit> ->
        }

    internal object Sheets {
        internal val renameTitle: @Composable () -> Unit = {
            Text(text = t("renameTitle"))
        }

        /**
         * The RowScope receiver lets this lambda be passed where slot content is laid out in a
         * Row, although the body does not use the scope.
         */
        internal val pasteFromClipboard: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Clipboard, label = t("pasteFromClipboard"))
        }

        /**
         * Sets only a width, so it separates row items by 8 dp without adding any height.
         */
        internal val gap: @Composable () -> Unit = {
            Spacer(modifier = Modifier.width(width = 8.dp))
        }
    }

    internal object ProjectScreen {
        /**
         * contentDescription is null for every Icon in this object, so accessibility services
         * treat the icons as decorative and the neighbouring text has to carry the meaning.
         */
        internal val pencilIcon: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Pencil, contentDescription = null)
        }

        internal val renameText: @Composable () -> Unit = {
            Text(text = t("rename"))
        }

        internal val docIcon: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Doc, contentDescription = null)
        }

        internal val documentOpenText: @Composable () -> Unit = {
            Text(text = t("documentOpen"))
        }

        internal val clipboardIcon: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Clipboard, contentDescription = null)
        }

        internal val letterNextRoundText: @Composable () -> Unit = {
            Text(text = t("letterNextRound"))
        }

        /**
         * Pinned at 18 dp, like checkIcon, while the other icons here keep Icon's default size.
         */
        internal val refreshIcon: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = RespondIcons.Refresh,
                contentDescription = null,
                modifier = Modifier.size(size = 18.dp),
            )
        }

        /**
         * Same key as letterNextRoundText, but placed in a row rather than as a standalone slot.
         */
        internal val letterNextRoundRow: @Composable RowScope.() -> Unit = {
            Text(text = t("letterNextRound"))
        }

        internal val newFromLetterLabel: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Clipboard, label = t("newFromLetter"))
        }

        internal val mergeWithPreviousText: @Composable () -> Unit = {
            Text(text = t("mergeWithPrevious"))
        }

        internal val mergeUpIcon: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.MergeUp, contentDescription = null)
        }

        internal val splitInTwoText: @Composable () -> Unit = {
            Text(text = t("splitInTwo"))
        }

        internal val scissorsIcon: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Scissors, contentDescription = null)
        }

        internal val checkIcon: @Composable () -> Unit = {
            Icon(
                imageVector = RespondIcons.Check,
                contentDescription = null,
                modifier = Modifier.size(size = 18.dp),
            )
        }

        internal val copyTableLabel: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Table, label = t("copyTable"))
        }
    }

    internal object RespondApp {
        internal val clipboardIcon: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Clipboard, contentDescription = null)
        }

        internal val newFromLetterText: @Composable () -> Unit = {
            Text(text = t("newFromLetter"))
        }

        internal val docIcon: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Doc, contentDescription = null)
        }

        internal val newFromDocumentText: @Composable () -> Unit = {
            Text(text = t("newFromDocument"))
        }

        internal val sparklesIcon: @Composable () -> Unit = {
            Icon(imageVector = RespondIcons.Sparkles, contentDescription = null)
        }

        internal val openSampleText: @Composable () -> Unit = {
            Text(text = t("openSample"))
        }

        /**
         * Renders nothing, so it fills a slot of this type when no content is wanted there;
         * emptyTrailing works the same way.
         */
        internal val emptyLeading: @Composable () -> Unit = {
        }

        internal val emptyTrailing: @Composable () -> Unit = {
        }

        /**
         * Uses the same icon and key as ProjectScreen.newFromLetterLabel but is a separate
         * instance, so changing one does not change the other.
         */
        internal val newFromLetterLabel: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Clipboard, label = t("newFromLetter"))
        }

        internal val newFromDocumentLabel: @Composable RowScope.() -> Unit = {
            IconLabel(icon = RespondIcons.Doc, label = t("newFromDocument"))
        }
    }
}
