/*
 * Integer codes for piece kinds: empty, kitten and cat.
 */
package de.zenlavia.boop.core

object Kind {
  const val EMPTY = 0
  const val KITTEN = 1
  const val CAT = 2
}
