/*
 * Returns a lambda that traces a bottom-edge strip into a Path, ignoring layout direction, with
 * the same geometry as the course variant.
 */
package syvitec.android.ui.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.LayoutDirection

// Thin strip along the bottom edge of the shape
private fun AssignmentServicePath(): (Path, Size, LayoutDirection) -> Unit {
    return { path, size, _ ->
        path.apply {
            // With size 200 by 40 the strip runs from y 36 to 40; heights under 4 put its top edge
            // above the shape.
            moveTo(0f, size.height - 4f)
            lineTo(size.width, size.height - 4f)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
        }
    }
}
