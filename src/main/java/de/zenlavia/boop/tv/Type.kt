/*
 * The screens' shared text styles: all use Ink.text except small, which uses Ink.dim. Sizes run
 * from 16 sp for small up to 44 sp for the bold, letter-spaced title, with count at 28 sp bold.
 */
package de.zenlavia.boop.tv

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.zenlavia.boop.core.Ink

/** The text styles of the screens, sized for a TV seen from the sofa. */
object Type {
    val title = TextStyle(color = Ink.text, fontSize = 44.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    val head = TextStyle(color = Ink.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(color = Ink.text, fontSize = 20.sp)
    val small = TextStyle(color = Ink.dim, fontSize = 16.sp)
    val count = TextStyle(color = Ink.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
}
