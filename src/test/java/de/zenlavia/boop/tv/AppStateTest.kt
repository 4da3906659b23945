package de.zenlavia.boop.tv

import android.view.KeyEvent.KEYCODE_A
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP as UP
import de.zenlavia.boop.core.GameClient
import de.zenlavia.boop.core.state
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val app = AppState(GameClient(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1"), CoroutineScope(Dispatchers.IO))

    /**
     * onKey's return value is dropped here; only the last test reads it.
     */
    private fun keys(vararg codes: Int) = codes.forEach { app.onKey(it) }

    @Test
    fun codeEditingWrapsStaysInsideAndEndsOnAnyOtherKey() {
        // DOWN moves to the code row and CENTER starts editing. The next DOWN steps the first
        // letter backwards from A, wrapping round to '9'.
        keys(DOWN, CENTER, DOWN)
        assertEquals('9', app.code[0])
        // UP twice goes from 9 through A to B. LEFT at column 0 stays at 0 instead of wrapping.
        keys(UP, UP, LEFT)
        assertEquals("B" to 0, String(app.code).take(1) to app.lobbyCol)
        // Four RIGHTs from column 0 stop at 3, the last letter, while editing.
        keys(RIGHT, RIGHT, RIGHT, RIGHT)
        assertEquals(3, app.lobbyCol)
        keys(CENTER)
        assertFalse(app.editingCode)
        // Once editing has ended, RIGHT may go one step further, to column 4.
        keys(RIGHT, RIGHT)
        assertEquals(4, app.lobbyCol)
        // A key AppState does not handle returns false, so the activity can pass it on.
        assertFalse(app.onKey(KEYCODE_A))
    }

    @Test
    fun overlaysTakeEveryKeyAndBackClosesRulesButNotTheResult() {
        app.openRules()
        // DOWN goes to the open rules overlay, so lobbyRow stays 0.
        keys(DOWN)
        assertEquals(Overlay.RULES to 0, app.overlay to app.lobbyRow)
        keys(CENTER)
        assertEquals(Overlay.NONE, app.overlay)
        app.overlay = Overlay.LOG
        assertTrue(app.onBack())
        assertEquals(Overlay.NONE, app.overlay)
        app.overlay = Overlay.RESULT
        keys(CENTER)
        // With the result shown, CENTER does not remove it, and onBack reports the key as not
        // handled.
        assertFalse(app.onBack())
        // A state that is back in the play phase clears the result overlay.
        app.refresh(state("""{"phase":"play"}"""))
        assertEquals(Overlay.NONE, app.overlay)
    }

    @Test
    fun tableKeysFallBackToThePrimaryTargetAndLeaveTheHeadRowDown() {
        app.enterGame()
        // Cell 0 is the primary target even though 7 comes first in the list.
        app.refresh(state("""{"phase":"play","placeable":[7,0]}"""))
        assertEquals(Target.Cell(0), app.focus)
        keys(DOWN)
        assertEquals(Target.Cell(7), app.focus)
        // On the opponent's turn nothing is placeable, so focus drops to null.
        app.refresh(state("""{"phase":"play","turn":1}"""))
        assertNull(app.focus)
        // With no focus, DOWN enters the head row. From there DOWN has no board target to return
        // to, so focus becomes null again.
        keys(DOWN)
        assertEquals(Target.Head(0), app.focus)
        keys(DOWN)
        assertNull(app.focus)
    }
}
