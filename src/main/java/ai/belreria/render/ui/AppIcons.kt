/*
 * Defines a fixed set of app icons as Compose vector images, each drawn with filled polygon paths
 * on a 24 by 24 grid. Each public property is built lazily by icon() on first access and then
 * reused for later reads. The path() helper gathers each shape into a solid fill, black unless a
 * colour is given, using even-odd filling. Because of that rule, a closed subpath drawn inside
 * another in the same path cuts a hole. bar() adds one plain 2-unit-tall rectangle.
 */
package ai.belreria.render.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** Vector icons built from even-odd filled paths on a 24x24 viewport. */
internal object AppIcons {
    /**
     * Six bars form three rows at y 5, 11 and 17, each with a short bar spanning x 3 to 6 and a
     * long bar spanning x 9 to 21.
     */
    val Outline: ImageVector by lazy {
        icon("Outline") {
            bar(3f, 5f, 3f)
            bar(3f, 11f, 3f)
            bar(9f, 11f, 12f)
            bar(3f, 17f, 3f)
            bar(9f, 17f, 12f)
            bar(9f, 5f, 12f)
        }
    }

    val FolderOpen: ImageVector by lazy {
        icon("FolderOpen") {
            path {
                moveTo(2f, 6f)
                lineTo(2f, 19f)
                lineTo(22f, 19f)
                lineTo(22f, 9f)
                // The slanted edge from (11.5, 9) back to (9.5, 6) forms the folder tab.
                lineTo(11.5f, 9f)
                lineTo(9.5f, 6f)
                close()
            }
        }
    }

    val TextSize: ImageVector by lazy {
        icon("TextSize") {
            path {
                moveTo(2f, 19f)
                lineTo(5f, 19f)
                lineTo(6.2f, 15.6f)
                lineTo(10.8f, 15.6f)
                lineTo(12f, 19f)
                lineTo(15f, 19f)
                lineTo(10f, 5f)
                lineTo(7f, 5f)
                close()
                // This triangle lies inside the outline above, so even-odd filling cuts it out as
                // the hole in the large letter.
                moveTo(7f, 13f)
                lineTo(8.5f, 8.6f)
                lineTo(10f, 13f)
                close()
            }
            // A smaller copy of the same letter sits to the right, with its own cut-out triangle.
            path {
                moveTo(15f, 19f)
                lineTo(17f, 19f)
                lineTo(17.7f, 17f)
                lineTo(20.3f, 17f)
                lineTo(21f, 19f)
                lineTo(23f, 19f)
                lineTo(20f, 11f)
                lineTo(18f, 11f)
                close()
                moveTo(18.2f, 15.4f)
                lineTo(19f, 13f)
                lineTo(19.8f, 15.4f)
                close()
            }
        }
    }

    val CheckBoxBlank: ImageVector by lazy {
        icon("CheckBoxBlank") {
            path {
                moveTo(4f, 4f)
                lineTo(20f, 4f)
                lineTo(20f, 20f)
                lineTo(4f, 20f)
                close()
                // The inner square, inset by 2, is punched out by even-odd filling, leaving a
                // 2-unit frame; its winding direction does not matter under that rule.
                moveTo(6f, 6f)
                lineTo(6f, 18f)
                lineTo(18f, 18f)
                lineTo(18f, 6f)
                close()
            }
        }
    }

    val CheckBoxChecked: ImageVector by lazy {
        icon("CheckBoxChecked") {
            path {
                moveTo(4f, 4f)
                lineTo(20f, 4f)
                lineTo(20f, 20f)
                lineTo(4f, 20f)
                close()
            }
            // Added after the black square, so the white check is painted over it.
            path(Color.White) {
                moveTo(10.2f, 16.4f)
                lineTo(6.2f, 12.4f)
                lineTo(7.6f, 11f)
                lineTo(10.2f, 13.6f)
                lineTo(16.4f, 7.4f)
                lineTo(17.8f, 8.8f)
                close()
            }
        }
    }

    val Copy: ImageVector by lazy {
        icon("Copy") {
            path {
                moveTo(8f, 2f)
                lineTo(20f, 2f)
                lineTo(20f, 16f)
                lineTo(8f, 16f)
                close()
                // The inner rectangle hollows the front sheet into a 2-unit frame.
                moveTo(10f, 4f)
                lineTo(10f, 14f)
                lineTo(18f, 14f)
                lineTo(18f, 4f)
                close()
            }
            // The back sheet is drawn only as an L along the left and bottom edges, so it never
            // overlaps the front frame.
            path {
                moveTo(4f, 6f)
                lineTo(6f, 6f)
                lineTo(6f, 20f)
                lineTo(16f, 20f)
                lineTo(16f, 22f)
                lineTo(4f, 22f)
                close()
            }
        }
    }

    val Branch: ImageVector by lazy {
        icon("Branch") {
            path {
                moveTo(6f, 4f)
                lineTo(8f, 4f)
                lineTo(8f, 20f)
                lineTo(6f, 20f)
                close()
            }
            // The squares overlap the stem, but as separate paths they do not cancel one another;
            // even-odd applies only within a single path.
            path {
                moveTo(4.5f, 3f)
                lineTo(9.5f, 3f)
                lineTo(9.5f, 8f)
                lineTo(4.5f, 8f)
                close()
            }
            path {
                moveTo(4.5f, 16f)
                lineTo(9.5f, 16f)
                lineTo(9.5f, 21f)
                lineTo(4.5f, 21f)
                close()
            }
            path {
                moveTo(14.5f, 3f)
                lineTo(19.5f, 3f)
                lineTo(19.5f, 8f)
                lineTo(14.5f, 8f)
                close()
            }
            // A bar at y 9 to 11 runs from the stem's right edge at x 8 out to x 17, with a riser
            // at x 15 to 17 reaching up into the top-right square.
            path {
                moveTo(8f, 9f)
                lineTo(15f, 9f)
                lineTo(15f, 7f)
                lineTo(17f, 7f)
                lineTo(17f, 11f)
                lineTo(8f, 11f)
                close()
            }
        }
    }

    /**
     * The 24dp default size matches the 24-unit viewport, so one path unit equals 1dp.
     */
    private fun icon(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(block).build()

    /**
     * Builds the path nodes first, then adds them as a fill with no stroke.
     */
    private fun ImageVector.Builder.path(
        color: Color = Color.Black,
        block: PathBuilder.() -> Unit,
    ) = addPath(
        pathData = PathBuilder().apply(block).nodes,
        fill = SolidColor(color),
        pathFillType = PathFillType.EvenOdd,
    )

    /**
     * For example, bar(9f, 5f, 12f) covers x 9 to 21 and y 5 to 7.
     */
    private fun ImageVector.Builder.bar(x: Float, y: Float, width: Float) = path {
        moveTo(x, y)
        lineTo(x + width, y)
        lineTo(x + width, y + 2f)
        lineTo(x, y + 2f)
        close()
    }
}
