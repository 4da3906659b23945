/*
 * String values of the server's phase field; GameState.over compares against OVER.
 */
package de.zenlavia.boop.core

object Phase {
  const val PLAY = "play"
  const val GRADUATE = "graduate"
  const val OVER = "over"
}
