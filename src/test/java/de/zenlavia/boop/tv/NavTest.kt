/*
 * Tests Nav, the focus arithmetic over a Board, without Android. A Board holds the selectable
 * cells and the pick options, and Nav moves a Target between cells, picks and the head row. Cells
 * are indices on the six-wide board, so in ragged 1 and 4 share row 0, 20 lies in row 3 and 33 in
 * row 5.
 */
package de.zenlavia.boop.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NavTest {
    private val ragged = Board(listOf(1, 4, 20, 33), emptyList())
    private val picking = Board(listOf(0, 7), listOf(1, 2))

    @Test
    fun cellStepsJumpEmptyRowsAndStayInTheirRow() {
        // Down from 1 skips the empty rows 1 and 2 to 20. Up from 20, in column 2, returns to 1
        // rather than 4.
        assertEquals(Target.Cell(20), Nav.step(ragged, Target.Cell(1), 'd'))
        assertEquals(Target.Cell(1), Nav.step(ragged, Target.Cell(20), 'u'))
        assertEquals(Target.Cell(4), Nav.step(ragged, Target.Cell(1), 'r'))
        // With nothing further right in row 0, and nothing further left in row 3, the step gives
        // null instead of wrapping round.
        assertNull(Nav.step(ragged, Target.Cell(4), 'r'))
        assertNull(Nav.step(ragged, Target.Cell(20), 'l'))
    }

    @Test
    fun rightLeadsIntoThePickerAndUpIntoTheHeadRow() {
        // With picks, right from a cell enters the picker: cell 0 in row 0 leads to Pick(1), and
        // cell 7 in row 1 leads to Pick(2).
        assertEquals(Target.Pick(1), Nav.step(picking, Target.Cell(0), 'r'))
        assertEquals(Target.Pick(2), Nav.step(picking, Target.Cell(7), 'r'))
        assertEquals(Target.Pick(2), Nav.step(picking, Target.Pick(1), 'd'))
        assertEquals(Target.Head(0), Nav.step(picking, Target.Pick(1), 'u'))
        assertEquals(Target.Cell(7), Nav.step(picking, Target.Pick(2), 'l'))
        // Up from a cell in the top row, or from the first pick, enters the head row at Head(0).
        assertEquals(Target.Head(0), Nav.step(picking, Target.Cell(0), 'u'))
    }

    @Test
    fun headRowWalksSidewaysAndDownReturnsToThePrimaryTarget() {
        assertEquals(Target.Head(1), Nav.step(picking, Target.Head(0), 'r'))
        assertNull(Nav.step(picking, Target.Head(1), 'r'))
        assertNull(Nav.step(picking, Target.Head(1), 'u'))
        // Down from the head row returns to the primary target: Cell(0), or Pick(1) on a board
        // with no cells.
        assertEquals(Target.Cell(0), Nav.step(picking, Target.Head(1), 'd'))
        assertEquals(Target.Pick(1), Nav.step(Board(emptyList(), listOf(1, 2)), Target.Head(0), 'd'))
    }

    @Test
    fun nearestKeepsATargetElseTakesTheClosestCell() {
        assertEquals(Target.Head(1), Nav.nearest(ragged, Target.Head(1)))
        // Cell(27) is not on this board and is replaced by Cell(20), not by 33. A Pick on a board
        // without picks, or no target at all, falls to the first cell, 1.
        assertEquals(Target.Cell(20), Nav.nearest(ragged, Target.Cell(27)))
        assertEquals(Target.Cell(1), Nav.nearest(ragged, Target.Pick(2)))
        assertEquals(Target.Cell(1), Nav.nearest(ragged, null))
    }
}
