/*
 * Builds a lambda that fills a Path, matching the Path, Size and LayoutDirection shape signature;
 * the direction is ignored, so the strip never mirrors.
 */
package syvitec.android.ui.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.LayoutDirection

// Thin strip along the bottom edge of the shape
private fun AssignmentCoursePath(): (Path, Size, LayoutDirection) -> Unit {
    return { path, size, _ ->
        path.apply {
            // The strip is 4 pixels high: for height 48 it spans y 44 to 48 across the full width.
            moveTo(0f, size.height - 4f)
            lineTo(size.width, size.height - 4f)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
        }
    }
}
