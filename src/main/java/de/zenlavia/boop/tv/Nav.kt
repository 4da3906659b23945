package de.zenlavia.boop.tv

import de.zenlavia.boop.core.GameState
import de.zenlavia.boop.core.Kind
import de.zenlavia.boop.core.SIZE
import de.zenlavia.boop.core.Turn

/** Pure stick-to-target logic, no Compose. Spatial moves = nearest target in that
 * direction (so it walks a ragged board); the column is still plain up/down. */
object Nav {

    /** An empty board when there is no state or it is waiting. */
    fun build(s: GameState?): Board {
        if (s == null || s.waiting) return Board(emptyList(), emptyList())
        // Sorted, so primary() and tie-breaks favour the lowest cell index.
        val cells = Turn.cells(s).sorted()
        val col = if (Turn.canPickKind(s)) listOf(Kind.KITTEN, Kind.CAT) else emptyList()
        return Board(cells, col)
    }

    /** The first cell, else the first pick, else `null`. */
    fun primary(b: Board): Target? = when {
        b.cells.isNotEmpty() -> Target.Cell(b.cells.first())
        b.column.isNotEmpty() -> b.column.first()
        else -> null
    }

    /** Keeps [to] while it is still on the board; a vanished cell falls back to the
     * nearest cell to its old square, anything else to the primary target. */
    fun nearest(b: Board, to: Target?): Target? {
        if (to == null) return primary(b)
        if (b.has(to)) return to
        if (to !is Target.Cell) return primary(b)
        val r = b.row(to.at); val c = b.col(to.at)
        // Chebyshev distance: a diagonal neighbour counts as 1. From row 2, col 3, a cell at row
        // 3, col 5 scores 2. Ties go to the lowest index.
        val here = b.cells.minByOrNull { maxOf(kotlin.math.abs(b.row(it) - r), kotlin.math.abs(b.col(it) - c)) }
        return here?.let { Target.Cell(it) } ?: primary(b)
    }

    /** One stick move from [from] in pad direction [dir] ('l'/'r'/'u'/'d'),
     * computed over the *current* board so it can step onto or off any region. */
    fun step(b: Board, from: Target, dir: Char): Target? = when (from) {
        is Target.Head -> headStep(b, from, dir)
        is Target.Cell -> cellStep(b, from.at, dir)
        is Target.Pick -> pickStep(b, from, dir)
    }

    /** The head row: left/right walks along it, and down returns to the primary
     * target. */
    private fun headStep(b: Board, from: Target.Head, dir: Char): Target? = when (dir) {
        'l' -> b.head.getOrNull(from.index - 1)
        'r' -> b.head.getOrNull(from.index + 1)
        'd' -> primary(b)
        else -> null // nothing listens above the head row
    }

    private fun pickStep(b: Board, from: Target.Pick, dir: Char): Target? {
        val i = b.column.indexOf(from)
        // A pick no longer in the column yields no move.
        if (i < 0) return null
        return when (dir) {
            'u' -> b.column.getOrNull(i - 1) ?: b.head.firstOrNull()
            'd' -> b.column.getOrNull(i + 1)
            'l' -> nearestCell(b, i, 5) // straight across into the grid
            else -> null
        }
    }

    private fun cellStep(b: Board, at: Int, dir: Char): Target? {
        val r = b.row(at); val c = b.col(at)
        // Right past the row's last cell lands on the pick whose index is the row, clamped to the
        // last pick. With an empty column, getOrNull(0) gives null.
        return when (dir) {
            'u' -> nearestCell(b, r - 1, c, upward = true) ?: b.head.firstOrNull()
            'd' -> nearestCell(b, r + 1, c, upward = false)
            'l' -> {
                // Only the same row counts, so with nothing to the west the move is null.
                val west = b.cells.filter { b.row(it) == r && b.col(it) < c }
                west.maxByOrNull { b.col(it) }?.let { Target.Cell(it) }
            }
            'r' -> b.cells.filter { b.row(it) == r && b.col(it) > c }
                .minByOrNull { b.col(it) }?.let { Target.Cell(it) }
                ?: b.column.getOrNull(r.coerceAtMost(b.column.lastIndex.coerceAtLeast(0)))
            else -> null
        }
    }

    /** Nearest target at or beyond row [wantRow] (in [wantRow]'s direction),
     * picking the column closest to [wantCol]. */
    private fun nearestCell(b: Board, wantRow: Int, wantCol: Int, upward: Boolean? = null): Target? {
        // upward==null means "scan all rows, closest to wantRow first".
        val rows = if (upward == null) (0 until SIZE).sortedBy { kotlin.math.abs(it - wantRow) }
                   else if (upward) (wantRow downTo 0).toList() else (wantRow until SIZE).toList()
        for (r in rows) {
            val inRow = b.cells.filter { b.row(it) == r }
            // Empty rows are skipped, so up/down jumps gaps in a ragged board.
            if (inRow.isEmpty()) continue
            // The first non-empty row wins even if its closest column is far from wantCol.
            return inRow.minByOrNull { kotlin.math.abs(b.col(it) - wantCol) }?.let { Target.Cell(it) }
        }
        return null
    }
}
