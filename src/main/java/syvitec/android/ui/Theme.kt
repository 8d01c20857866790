/*
 * Builds the app's light Material look from color, text, shape and size constants, and
 * SyvitecTheme hands the palette, typography and shapes to MaterialTheme for its content. The
 * spacer helpers and FieldLabel read the same padding and typography values directly rather than
 * through the theme.
 */
package syvitec.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Shapes
import androidx.compose.material.Text
import androidx.compose.material.Typography
import androidx.compose.material.icons.Icons
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val white = Color(0xFFFFFFFF)
val black = Color(0xFF000000)
val primaryRed = Color(0xFFD6092F)
val variantRed = Color(0xFFF14350)
val primaryRedLight = Color(0xFFFFEAEE)
val secondaryAmber = Color(0xFFFDA326)
val secondaryVariantAmber = Color(0xFFF58300)
val secondaryAmberLight = Color(0xFFFFF3E0)
val errorRed = Color(0xFFB00020)
val greyText = Color(0xFF777777)
val greyBg = Color(0xFFDDDDDD)




/**
 * lightColors keeps Material defaults for every slot not listed here, so secondaryVariant, surface
 * and the on-colors are not taken from the constants above.
 */
val lightColorPalette = lightColors(
    primary = primaryRed,
    primaryVariant = variantRed,
    secondary = secondaryAmber,
    background = white,
    error = errorRed
)

/**
 * Styles left unset, such as body1 or button, keep Typography defaults; h3 and subtitle1 carry
 * their own color, which Text uses over the surrounding content color.
 */
val typography = Typography(
    h1 = TextStyle(fontSize = 32.sp),
    h2 = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold),
    h3 = TextStyle(color = secondaryAmber, fontSize = 16.sp, fontWeight = FontWeight.Bold),
    subtitle1 = TextStyle(color = greyText, fontSize = 14.sp)
)

/**
 * A 0dp radius gives large components square corners.
 */
val shapes = Shapes(
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(4.dp),
    large = RoundedCornerShape(0.dp)
)

val SyvitecIcons = Icons.Outlined

val tinyPadding = 4.dp
val smallPadding = 8.dp
val mediumPadding = 16.dp
val largePadding = 32.dp

/**
 * Only horizontal insets are set; top and bottom stay 0dp.
 */
val screenPadding = PaddingValues(
    start = mediumPadding,
    end = mediumPadding
)

val tinyFont = 9.sp
val smallFont = 14.sp
val largeFont = 24.sp



// darkTheme is not used yet: the light palette is always applied.
@Composable
fun SyvitecTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {

    // Composables inside content read these values through MaterialTheme.colors, typography and
    // shapes.
    MaterialTheme(
        colors = lightColorPalette,
        typography = typography,
        shapes = shapes,
        content = content
    )
}

/**
 * Each spacer sets only a height, so it adds vertical space in a Column but no width in a Row.
 */
@Composable
fun SpacerSmall() {
    Spacer(Modifier.height(smallPadding))
}

@Composable
fun SpacerMedium() {
    Spacer(Modifier.height(mediumPadding))
}

@Composable
fun SpacerLarge() {
    Spacer(Modifier.height(largePadding))
}

@Composable
fun FieldLabel(text: String) {
    // Uses the file-level typography, not MaterialTheme.typography, so labels stay greyText at
    // 14sp even outside SyvitecTheme.
    Text(text, style = typography.subtitle1)
}
