/*
 * Checks how GameState reads server JSON and how Turn works out what the local player may do.
 * Every case builds its state with the file-level helper state, which AppStateTest also imports.
 */
package de.zenlavia.boop.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun state(json: String): GameState = GameState.from(JSONObject(json))

@RunWith(RobolectricTestRunner::class)
class StateTest {
    @Test
    fun absentKeysReadAsTheirDefaults() {
        // The board square, the move and the taken piece are all empty objects, so each value
        // expected below is the default of its field.
        val s = state("""{"board":[{}],"last":{"moves":[{}],"gone":[{}]}}""")
        assertEquals(0, s.you)
        assertEquals(-1, s.winner)
        assertEquals(Square(-1, 0), s.at(0))
        // at(-1), outside the board, gives Square.NONE rather than throwing.
        assertTrue(s.at(0).empty && s.at(-1) == Square.NONE)
        assertEquals(Last(-1, listOf(Move(-1, -1)), listOf(Taken(-1, -1, 0))), s.last)
        // With "last" missing entirely, last is Last.NONE; with empty entries, as above, it is a
        // Last of defaults.
        assertEquals(Last.NONE, state("{}").last)
        assertEquals(0, s.kittensOf(1))
    }

    @Test
    fun turnGivesTheCellsOfThePhaseAndNoneWhileWaitingOrOver() {
        // The same placeable and graduatable lists are shared by every case, so only phase and
        // waiting decide which set Turn.cells returns.
        val play = """"placeable":[1],"graduatable":[2]"""
        assertEquals(setOf(1), Turn.cells(state("""{"phase":"play",$play}""")))
        assertEquals(setOf(2), Turn.cells(state("""{"phase":"graduate",$play}""")))
        assertEquals(emptySet<Int>(), Turn.cells(state("""{"phase":"over",$play}""")))
        // While waiting for the second player, nothing is selectable even though the phase is
        // play.
        assertEquals(emptySet<Int>(), Turn.cells(state("""{"phase":"play","waiting":true,$play}""")))
    }

    @Test
    fun turnPicksOnlyWhenBothKindsAreInHandOnOwnTurn() {
        val both = state("""{"phase":"play","canKitten":true,"canCat":true}""")
        assertTrue(Turn.canPickKind(both))
        assertNull(Turn.onlyKind(both))
        // "you" defaults to 0, so turn 1 is the opponent's turn, and no kind can be picked even
        // with both in hand.
        assertFalse(Turn.canPickKind(state("""{"phase":"play","turn":1,"canKitten":true,"canCat":true}""")))
        assertEquals(1, Turn.onlyKind(state("""{"phase":"play","canKitten":true}""")))
        assertEquals(2, Turn.onlyKind(state("""{"phase":"play","canCat":true}""")))
        // onlyKind is null outside the play phase, even with a single kind in hand.
        assertNull(Turn.onlyKind(state("""{"phase":"graduate","canCat":true}""")))
    }
}
