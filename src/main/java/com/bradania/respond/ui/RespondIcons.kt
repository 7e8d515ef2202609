/*
 * Builds a fixed set of 24-by-24 vector glyphs once, as properties of a singleton object, each
 * traced in a short PathBuilder block on a 24-unit viewport whose centre is (12,12). Outline
 * glyphs go through the stroked helper, and the solid status glyphs go through the even-odd filled
 * helper. Both kinds reuse the circle helper for round parts. Callers read a property directly, or
 * pass a status key to status to get the matching glyph.
 */
package com.bradania.respond.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

// UI glyphs drawn as ImageVectors in code, named after the closest SF Symbol.
object RespondIcons {

    // ---------- helpers ----------

    // Stroked 24x24 glyph: black, 1.8 wide, round caps and joins, no fill.
    private fun icon(name: String, autoMirror: Boolean = false, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f, autoMirror = autoMirror).addPath(
            pathData = PathBuilder().apply(block).nodes,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

    // Solid 24x24 glyph; even-odd fill lets inner sub-paths cut holes.
    private fun filled(name: String, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = SolidColor(Color.Black),
            pathFillType = PathFillType.EvenOdd,
        ).build()

    // A closed circle made of two half arcs.
    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        // Starts at the rightmost point of the circle, so circle(12,12,3) begins at (15,12).
        moveTo(cx + r, cy)
        // A single arc whose end equals its start draws nothing under the SVG arc rules, so the
        // circle is drawn as two half arcs: first to the leftmost point, here (9,12).
        arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, cx - r, cy)
        arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, cx + r, cy)
        // Closing the contour makes it a bounded region, which the even-odd fill of the solid
        // glyphs needs to cut holes correctly.
        close()
    }

    // A tiny circle of radius 0.4.
    private fun PathBuilder.dot(cx: Float, cy: Float) {
        // Gives a circle 0.8 viewport units across.
        circle(cx, cy, 0.4f)
    }

    // ---------- buttons ----------

    // gear: center ring, 8 ticks, outer ring.
    val Gear: ImageVector = icon("gear") {
        // Hub ring of radius 3.
        circle(12f, 12f, 3f)
        // 8 ticks, 45° apart, from the outer ring outwards.
        for (i in 0 until 8) {
            // Steps of 45 degrees. The viewport's y axis points down, so i=2 gives a tick straight
            // below the centre.
            val a = Math.toRadians(i * 45.0)
            // Each tick starts on the outer ring of radius 6.2. For i=0 that is (18.2,12).
            moveTo((Math.cos(a) * 6.2f).toFloat() + 12f, (6.2f * Math.sin(a)).toFloat() + 12f)
            // Each tick ends at radius 9. For i=0 that is (21,12), so every tick is 2.8 units
            // long.
            lineTo((Math.cos(a) * 9.0).toFloat() + 12f, (9.0 * Math.sin(a)).toFloat() + 12f)
        }
        // The ring is drawn after the ticks. The path is only stroked, so the drawing order does
        // not change the result.
        circle(12f, 12f, 6.2f)
    }

    // plus
    val Plus: ImageVector = icon("plus") {
        // Each stroke starts with its own moveTo, so the two bars are separate sub-paths. Each is
        // 14 units long and crosses the centre.
        moveTo(12f, 5f); lineTo(12f, 19f)
        moveTo(5f, 12f); lineTo(19f, 12f)
    }

    // ellipsis (3 dots)
    val More: ImageVector = icon("ellipsis") {
        // Three dots of radius 1.1, set 6.5 units apart on the centre line.
        circle(5.5f, 12f, 1.1f)
        circle(12f, 12f, 1.1f)
        circle(18.5f, 12f, 1.1f)
    }

    // chevron.left — mirrored → chevron.right for RTL
    val Back: ImageVector = icon("back", autoMirror = true) {
        // With autoMirror, RTL layouts flip this left-pointing chevron, whose apex is at x=8, so
        // it points right.
        moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f)
    }

    // ---------- card glyphs ----------

    // doc.on.clipboard
    val Clipboard: ImageVector = icon("clipboard") {
        // The board outline is left open between x=9 and x=15 at the top, where the clip sits.
        moveTo(9f, 4.5f); lineTo(6.5f, 4.5f); lineTo(6.5f, 20.5f); lineTo(17.5f, 20.5f); lineTo(17.5f, 4.5f); lineTo(15f, 4.5f)
        // The clip is a closed 6-by-2.5 rectangle straddling the board's top edge.
        moveTo(9f, 3.5f); lineTo(15f, 3.5f); lineTo(15f, 6f); lineTo(9f, 6f); close()
        moveTo(9.5f, 10.5f); lineTo(14.5f, 10.5f)
        moveTo(9.5f, 14f); lineTo(14.5f, 14f)
        // The last text line is 3 units long against 5 for the others, suggesting a ragged
        // paragraph.
        moveTo(9.5f, 17.5f); lineTo(12.5f, 17.5f)
    }

    // doc
    val Doc: ImageVector = icon("doc") {
        // Closing from (18,7) back to (14,3) draws the diagonal of the cut corner.
        moveTo(14f, 3f); lineTo(6f, 3f); lineTo(6f, 21f); lineTo(18f, 21f); lineTo(18f, 7f); close()
        // The folded flap fills the 4-by-4 corner cut away above.
        moveTo(14f, 3f); lineTo(14f, 7f); lineTo(18f, 7f)
        moveTo(9f, 12f); lineTo(15f, 12f)
        moveTo(9f, 16f); lineTo(15f, 16f)
    }

    // sparkles
    val Sparkles: ImageVector = icon("sparkles") {
        // A four-pointed star centred at (10,10). Its tips reach 6 units out, and its waist points
        // sit 1.4 units off each axis.
        moveTo(10f, 4f); lineTo(11.4f, 8.6f); lineTo(16f, 10f); lineTo(11.4f, 11.4f); lineTo(10f, 16f); lineTo(8.6f, 11.4f); lineTo(4f, 10f); lineTo(8.6f, 8.6f); close()
        // A smaller copy centred at (17.5,17.5), with tips 3 units out.
        moveTo(17.5f, 14.5f); lineTo(18.2f, 16.8f); lineTo(20.5f, 17.5f); lineTo(18.2f, 18.2f); lineTo(17.5f, 20.5f); lineTo(16.8f, 18.2f); lineTo(14.5f, 17.5f); lineTo(16.8f, 16.8f); close()
    }

    // trash
    val Trash: ImageVector = icon("trash") {
        moveTo(4.5f, 6.5f); lineTo(19.5f, 6.5f)
        // The handle rises 2.5 units above the lid line.
        moveTo(9.5f, 6.5f); lineTo(9.5f, 4f); lineTo(14.5f, 4f); lineTo(14.5f, 6.5f)
        // The body tapers from 11 units wide at the lid to 9 at the base.
        moveTo(6.5f, 6.5f); lineTo(7.5f, 20f); lineTo(16.5f, 20f); lineTo(17.5f, 6.5f)
        moveTo(10f, 10f); lineTo(10f, 16.5f)
        moveTo(14f, 10f); lineTo(14f, 16.5f)
    }

    // pencil
    val Pencil: ImageVector = icon("pencil") {
        // Closed pencil outline with its tip at (4,20).
        moveTo(4f, 20f); lineTo(5f, 15.5f); lineTo(15.5f, 5f); lineTo(19f, 8.5f); lineTo(8.5f, 19f); close()
        // Ferrule line across the body, parallel to the (15.5,5)-(19,8.5) end.
        moveTo(13.5f, 7f); lineTo(17f, 10.5f)
    }

    // arrow.clockwise
    val Refresh: ImageVector = icon("refresh") {
        // Arc of radius 7 around (12,12), from (19,12) to (16.95,7.05), which is 45 degrees above
        // it. The large-arc flag takes the long way round.
        moveTo(19f, 12f); arcTo(7f, 7f, 0f, isMoreThanHalf = true, isPositiveArc = true, 16.95f, 7.05f)
        // Quarter turns of radius 7 run clockwise on screen: right point, bottom, left, top.
        moveTo(19f, 12f); arcTo(7f, 7f, 0f, isMoreThanHalf = false, isPositiveArc = true, 12f, 19f)
        arcTo(7f, 7f, 0f, isMoreThanHalf = false, isPositiveArc = true, 5f, 12f)
        arcTo(7f, 7f, 0f, isMoreThanHalf = false, isPositiveArc = true, 12f, 5f)
        // The arrowhead is a right angle with its corner at (17,7.2) and arms 3.7 long.
        moveTo(17f, 3.5f); lineTo(17f, 7.2f); lineTo(13.3f, 7.2f)
    }

    // checkmark
    val Check: ImageVector = icon("checkmark") {
        moveTo(5f, 12.5f); lineTo(10f, 17.5f); lineTo(19f, 7f)
    }

    // checkmark.circle
    val CheckCircle: ImageVector = icon("checkmark.circle") {
        circle(12f, 12f, 9f)
        // Check mark inside the radius-9 ring.
        moveTo(8f, 12.3f); lineTo(11f, 15.3f); lineTo(16.2f, 9.2f)
    }

    // lock
    val Lock: ImageVector = icon("lock") {
        moveTo(6f, 11f); lineTo(18f, 11f); lineTo(18f, 20f); lineTo(6f, 20f); close()
        // The shackle ends are 7 apart, so an arc of radius 3.5 is exactly a half circle. Its top
        // reaches y=4.5.
        moveTo(8.5f, 11f); lineTo(8.5f, 8f); arcTo(3.5f, 3.5f, 0f, isMoreThanHalf = false, isPositiveArc = true, 15.5f, 8f); lineTo(15.5f, 11f)
    }

    // scissors
    val Scissors: ImageVector = icon("scissors") {
        // Finger rings of radius 2.5, 10 apart vertically.
        circle(6.5f, 7f, 2.5f)
        circle(6.5f, 17f, 2.5f)
        // The blades are mirror images about y=12 and cross at (14,12).
        moveTo(8.6f, 8.4f); lineTo(20f, 16f)
        moveTo(8.6f, 15.6f); lineTo(20f, 8f)
    }

    // arrow.up.to.line
    val MergeUp: ImageVector = icon("arrow.up.to.line") {
        moveTo(5f, 4.5f); lineTo(19f, 4.5f)
        moveTo(12f, 20f); lineTo(12f, 8.5f)
        // The arrowhead meets the shaft's top end at (12,8.5).
        moveTo(7f, 13.5f); lineTo(12f, 8.5f); lineTo(17f, 13.5f)
    }

    // table grid
    val Table: ImageVector = icon("table") {
        moveTo(3.5f, 5f); lineTo(20.5f, 5f); lineTo(20.5f, 19f); lineTo(3.5f, 19f); close()
        // The lines at 9.7 and 14.3 split the 14-unit height into bands of 4.7, 4.6 and 4.7.
        moveTo(3.5f, 9.7f); lineTo(20.5f, 9.7f)
        moveTo(3.5f, 14.3f); lineTo(20.5f, 14.3f)
        // A single divider at 9.2 gives a narrow first column.
        moveTo(9.2f, 5f); lineTo(9.2f, 19f)
    }

    // ---------- picker + checklist glyphs ----------

    // chevron.up.chevron.down
    val UpDown: ImageVector = icon("chevron.up.chevron.down") {
        moveTo(8f, 9.5f); lineTo(12f, 5.5f); lineTo(16f, 9.5f)
        // Mirror of the upper chevron about y=12.
        moveTo(8f, 14.5f); lineTo(12f, 18.5f); lineTo(16f, 14.5f)
    }

    // chevron.down
    val ChevronDown: ImageVector = icon("chevron.down") {
        moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f)
    }

    // chevron.right
    val ChevronRight: ImageVector = icon("chevron.right", autoMirror = true) {
        // autoMirror flips this chevron to point left in RTL layouts.
        moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f)
    }

    // checklist
    val Checklist: ImageVector = icon("checklist") {
        // Tick rows are 6 units apart, and each matches the height of a text line below.
        moveTo(3.5f, 6.5f); lineTo(5f, 8f); lineTo(7.8f, 5f)
        moveTo(3.5f, 12.5f); lineTo(5f, 14f); lineTo(7.8f, 11f)
        moveTo(3.5f, 18.5f); lineTo(5f, 20f); lineTo(7.8f, 17f)
        moveTo(11f, 6.5f); lineTo(20.5f, 6.5f)
        moveTo(11f, 12.5f); lineTo(20.5f, 12.5f)
        moveTo(11f, 18.5f); lineTo(20.5f, 18.5f)
    }

    // checkmark.seal → outlined 12-point rosette + stroked check.
    val Seal: ImageVector = icon("checkmark.seal") {
        // Twelve vertices around the centre form a star outline.
        for (i in 0 until 12) {
            // Subtracting 90 degrees puts i=0 at the top, (12,3).
            val a = Math.toRadians(i * 30.0 - 90.0)
            // Radii alternate between 9 and 7.6, so the outline has six outer tips.
            val r = if (i % 2 == 0) 9f else 7.6f
            val x = (Math.cos(a) * r).toFloat() + 12f
            val y = (r * Math.sin(a)).toFloat() + 12f
            // The first vertex opens the sub-path, and every later vertex extends it.
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        // Joins the last vertex (i=11, at 240 degrees) back to the top.
        close()
        moveTo(8.5f, 12.2f); lineTo(11f, 14.7f); lineTo(15.5f, 9.5f)
    }

    // hand.raised
    val Hand: ImageVector = icon("hand.raised") {
        // Index finger: each fingertip arc spans 2.6 units at radius 1.3, so it is an exact half
        // circle.
        moveTo(8f, 13f); lineTo(8f, 6f); arcTo(1.3f, 1.3f, 0f, isMoreThanHalf = false, isPositiveArc = true, 10.6f, 6f); lineTo(10.6f, 11f)
        lineTo(10.6f, 4.5f); arcTo(1.3f, 1.3f, 0f, isMoreThanHalf = false, isPositiveArc = true, 13.2f, 4.5f); lineTo(13.2f, 11f)
        lineTo(13.2f, 5.5f); arcTo(1.3f, 1.3f, 0f, isMoreThanHalf = false, isPositiveArc = true, 15.8f, 5.5f); lineTo(15.8f, 12f)
        // The fingers top out at different heights (4.7, 3.2, 4.2, 7.2) to look like a hand.
        lineTo(15.8f, 8.5f); arcTo(1.3f, 1.3f, 0f, isMoreThanHalf = false, isPositiveArc = true, 18.4f, 8.5f); lineTo(18.4f, 14.5f)
        // Two curves round off the palm's base and lead into the wrist.
        curveTo(18.4f, 18.5f, 16f, 21f, 12.5f, 21f); curveTo(9.5f, 21f, 8f, 19.5f, 6f, 16.5f); lineTo(4.6f, 14.3f)
        // The thumb ends back at x=8, near where the outline began.
        arcTo(1.3f, 1.3f, 0f, isMoreThanHalf = false, isPositiveArc = true, 6.6f, 12.7f); lineTo(8f, 14.2f)
    }

    // envelope
    val Mail: ImageVector = icon("envelope") {
        moveTo(3.5f, 6f); lineTo(20.5f, 6f); lineTo(20.5f, 18f); lineTo(3.5f, 18f); close()
        // The flap's V meets at (12,13).
        moveTo(3.5f, 6.5f); lineTo(12f, 13f); lineTo(20.5f, 6.5f)
    }

    // arrow.up.right.square
    val External: ImageVector = icon("external", autoMirror = true) {
        moveTo(13f, 4.5f); lineTo(19.5f, 4.5f); lineTo(19.5f, 11f)
        moveTo(19.5f, 4.5f); lineTo(11f, 13f)
        // The box is left open at its top right so the arrow leaves it.
        moveTo(17f, 14f); lineTo(17f, 19.5f); lineTo(4.5f, 19.5f); lineTo(4.5f, 7f); lineTo(10f, 7f)
    }

    // arrow.down.to.line
    val Download: ImageVector = icon("download") {
        moveTo(12f, 4f); lineTo(12f, 15f)
        // The arrowhead meets the shaft's end at (12,15).
        moveTo(7.5f, 10.5f); lineTo(12f, 15f); lineTo(16.5f, 10.5f)
        moveTo(5f, 19.5f); lineTo(19f, 19.5f)
    }

    // ---------- status glyphs ----------

    // circle (open state, stroked)
    val StatusOpen: ImageVector = icon("circle") {
        // A plain stroked ring of radius 8.
        circle(12f, 12f, 8f)
    }

    // The remaining states are solid glyphs; the inner mark is cut out by the even-odd fill.

    // pencil.circle.fill — disc minus a pencil shape.
    val StatusChange: ImageVector = filled("pencil.circle.fill") {
        // The disc and the pencil overlap. Under the even-odd rule the overlap counts as two
        // contours and stays unfilled, so the pencil appears as a hole.
        circle(12f, 12f, 9f)
        moveTo(8f, 16f); lineTo(8.6f, 13.6f); lineTo(14.2f, 8f)
        lineTo(16f, 9.8f); lineTo(10.4f, 15.4f); close()
    }

    // minus.circle.fill — disc minus the dash.
    val StatusNoChange: ImageVector = filled("minus.circle.fill") {
        circle(12f, 12f, 9f)
        // A 9-by-2 dash cut out of the disc.
        moveTo(7.5f, 11f); lineTo(16.5f, 11f); lineTo(16.5f, 13f); lineTo(7.5f, 13f); close()
    }

    // bubble.fill — two speech bubbles.
    val StatusDiscuss: ImageVector = filled("bubble.fill") {
        // There is no disc here, and the two bubbles do not overlap, so both fill solid. This
        // first bubble's tail points down to (4,15).
        moveTo(3f, 5f); lineTo(14f, 5f); lineTo(14f, 12.5f); lineTo(7f, 12.5f); lineTo(4f, 15f); lineTo(4.4f, 12.5f); lineTo(3f, 12.5f); close()
        // The second bubble wraps under the first's lower right corner, and its tail reaches
        // (20,18).
        moveTo(15.5f, 8f); lineTo(21f, 8f); lineTo(21f, 15.5f); lineTo(19.6f, 15.5f); lineTo(20f, 18f); lineTo(17f, 15.5f); lineTo(10f, 15.5f); lineTo(10f, 14f); lineTo(15.5f, 14f); close()
    }

    // checkmark.circle.fill — disc minus the check.
    val StatusDone: ImageVector = filled("checkmark.circle.fill") {
        circle(12f, 12f, 9f)
        // A closed check shape whose sides are offset 1.4 on each axis, about 2 units thick, cut
        // out of the disc.
        moveTo(7.6f, 12.4f); lineTo(9f, 11f); lineTo(10.8f, 12.8f); lineTo(15.4f, 8.2f); lineTo(16.8f, 9.6f); lineTo(10.8f, 15.6f); close()
    }

    // The glyph for a status key; anything unknown shows the open circle.
    fun status(status: String): ImageVector = when (status) {
        "change" -> StatusChange
        "no-change" -> StatusNoChange
        "done" -> StatusDone
        "discuss" -> StatusDiscuss
        else -> StatusOpen
    }
}
