/*
 * Splits a cell index row-major into its column and row, using SIZE as the width.
 */
package de.zenlavia.boop.core

/** Where a cell index lies on the six-wide board art. */
object BoardArt {
    fun col(at: Int): Int = at % SIZE
    fun row(at: Int): Int = at / SIZE
}
