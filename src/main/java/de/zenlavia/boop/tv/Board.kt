package de.zenlavia.boop.tv

import de.zenlavia.boop.core.SIZE

/**
 * What the remote ranges over: board cells, picker cards and the two head glyphs.
 */
data class Board(val cells: List<Int>, val picks: List<Int>) {
    val column: List<Target> = picks.map { Target.Pick(it) }
    /** Index 0 is the log, 1 is the rules. */
    val head: List<Target> = listOf(Target.Head(0), Target.Head(1))
    /**
     * The order is cells, then picks, then the two head glyphs.
     */
    val all: List<Target> = cells.map { Target.Cell(it) } + column + head

    fun has(t: Target): Boolean = all.contains(t)

    /**
     * Boards are six wide, so at 14 is row 2, column 2.
     */
    fun row(at: Int): Int = at / SIZE

    fun col(at: Int): Int = at % SIZE
}
