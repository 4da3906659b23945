/*
 * Fixed palette for the app's surfaces, text, status colors and the two player sides.
 */
package de.zenlavia.boop.core

import androidx.compose.ui.graphics.Color

/**
 * The app's colors; side(p) gives the light color of player p.
 */
object Ink {
  val felt = Color(0xFF0D232B)
  val feltDeep = Color(0xFF07141A)
  val panel = Color(0x8C0A1E26)
  val panelEdge = Color(0x3D16869A)
  val teal = Color(0xFF16869A)
  val tealLight = Color(0xFF7FD3E0)
  val coral = Color(0xFFF06A4D)
  val coralLight = Color(0xFFFFA88F)
  val text = Color(0xFFEEF6F7)
  val dim = Color(0xFF9AA7AB)
  val bad = Color(0xFFFF9D84)
  val good = Color(0xFF5FD08A)
  val backdrop = Color(0xCC07141A)

  /**
   * Any p other than 0, including -1, gets coral.
   */
  fun side(p: Int): Color = if (p == 0) tealLight else coralLight
}
