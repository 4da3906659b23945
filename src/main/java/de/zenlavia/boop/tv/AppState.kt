package de.zenlavia.boop.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.zenlavia.boop.core.GameClient
import de.zenlavia.boop.core.GameState
import de.zenlavia.boop.core.Phase

import kotlinx.coroutines.CoroutineScope

class AppState(private val client: GameClient, private val scope: CoroutineScope) {

    /** Lobby has join as its first entry, then the code, then rules. */
    private val lobbyRows: Int get() = 3
    var lobbyRow by mutableStateOf(0)
    var lobbyCol by mutableStateOf(0)
    var editingCode by mutableStateOf(false)
    var code by mutableStateOf(CharArray(4) { 'A' })
    var joinError by mutableStateOf<String?>(null)
    var joining by mutableStateOf(false)

    var artReady by mutableStateOf(false)

    var overlay by mutableStateOf(Overlay.NONE)

    /** Lobby or table. */
    var inGame by mutableStateOf(false)
        private set

    /** What the pointer sits on at the table. */
    var focus by mutableStateOf<Target?>(null)
        private set

    /** Targets of the current board, rebuilt on each refresh. */
    var board by mutableStateOf(Board(emptyList(), emptyList()))
        private set

    /** The client state seen before the latest one. */
    var previous by mutableStateOf<GameState?>(null)
        private set

    fun track(s: GameState) {
        previous = client.state.value
    }

    private var onJoin: ((String) -> Unit)? = null
    fun onJoin(f: (String) -> Unit) { onJoin = f }

    fun openRules() { overlay = Overlay.RULES }

    fun enterGame() { inGame = true }

    /** The overlay stays open through game over until the player reaches rematch. */
    fun showResult() { if (overlay == Overlay.NONE) overlay = Overlay.RESULT }

    fun refresh(s: GameState?) {
        board = Nav.build(s)
        // Rematch rebuilds the board from a new game, so a stale result overlay has to go.
        if (s == null || !s.over) if (overlay == Overlay.RESULT) overlay = Overlay.NONE
        // While an overlay is up, focus is left as it was.
        if (overlay != Overlay.NONE) return
        // With only the head glyphs left, focus keeps a head or clears.
        if (board.all.none { it !is Target.Head }) { if (focus !is Target.Head) focus = null; return }
        focus = Nav.nearest(board, focus)
    }

    // ---- input ----

    /** Returns true if the event was consumed. */
    fun onKey(code: Int): Boolean {
        val dir = when (code) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> 'u'
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 'd'
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> 'l'
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> 'r'
            else -> null
        }
        val ok = code == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            code == android.view.KeyEvent.KEYCODE_ENTER ||
            code == android.view.KeyEvent.KEYCODE_BUTTON_A
        // Keys that are not handled return false, so they pass on to the rest of the view.
        if (dir == null && !ok) return false

        // An open overlay takes every key before the lobby or the table sees it.
        return when {
            overlay != Overlay.NONE -> overlayKey(ok)
            !inGame -> lobbyKey(dir)
            else -> tableKey(dir, ok)
        }
    }

    private fun overlayKey(ok: Boolean): Boolean {
        if (!ok) return true // swallow directions so the layer beneath never moves
        when (overlay) {
            Overlay.RESULT -> client.ready(scope) // dismissal waits for the round to restart
            else -> overlay = Overlay.NONE
        }
        return true
    }

    private fun lobbyKey(dir: Char?): Boolean {
        if (editingCode) {
            // While editing, left and right stay on the four characters, and any other key ends
            // editing.
            when (dir) {
                'l' -> lobbyCol = maxOf(lobbyCol - 1, 0)
                'r' -> lobbyCol = minOf(lobbyCol + 1, 3)
                'u', 'd' -> {
                    val i = CODE_CHARS.indexOf(code[lobbyCol])
                    val step = if (dir == 'u') 1 else -1
                    // Adding the length keeps the index non-negative, so stepping down from A
                    // wraps round to 9.
                    val ni = (i + step + CODE_CHARS.length) % CODE_CHARS.length
                    // A fresh array is assigned because the state compares arrays by reference, so
                    // writing into the held one would not be seen.
                    code = code.copyOf().also { it[lobbyCol] = CODE_CHARS[ni] }
                }
                else -> editingCode = false
            }
            return true
        }
        // Keeps the row within the three entries before moving.
        lobbyRow = lobbyRow.coerceIn(0, lobbyRows - 1)
        when (dir) {
            'u' -> lobbyRow = maxOf(lobbyRow - 1, 0)
            'd' -> lobbyRow = minOf(lobbyRow + 1, lobbyRows - 1)
            'l' -> if (lobbyRow == 1) lobbyCol = maxOf(lobbyCol - 1, 0)
            'r' -> if (lobbyRow == 1) lobbyCol = minOf(lobbyCol + 1, 4) // last col is join
            else -> return lobbyActivate()
        }
        return true
    }

    private fun lobbyActivate(): Boolean {
        when (lobbyRow) {
            // The first entry joins without a code.
            0 -> onJoin?.invoke("")
            // Columns 0 to 3 are code characters, and column 4 is the join button.
            1 -> if (lobbyCol < 4) editingCode = true
                 else onJoin?.invoke(String(code))
            2 -> overlay = Overlay.RULES
        }
        return true
    }

    private fun tableKey(dir: Char?, ok: Boolean): Boolean {
        val b = board
        val f = focus
        if (f != null && b.has(f)) {
            // Confirm acts only while the focus is still on the current board.
            if (ok) { activate(f); return true }
            if (dir == null) return true
            // Moving down from a head glyph with nothing below clears focus, and the next key then
            // falls back to the primary target.
            val next = Nav.step(b, f, dir)
            if (next != null) focus = next
            else if (dir == 'd' && f is Target.Head) focus = null
            return true
        }
        // Nothing valid to point at; fall back to the primary target or the first head glyph.
        focus = Nav.primary(b) ?: b.head.firstOrNull()
        return true
    }

    private fun activate(t: Target) {
        // Without a client state, activation does nothing.
        val s = client.state.value ?: return
        when (t) {
            is Target.Cell ->
                if (s.phase == Phase.GRADUATE) client.graduate(scope, t.at)
                else client.place(scope, t.at, client.pick.value)
            is Target.Pick -> client.choose(t.kind)
            is Target.Head -> overlay = if (t.index == 0) Overlay.LOG else Overlay.RULES
        }
    }

    /** B backs out of the layer on top. Returning true swallows it so nothing exits underneath. */
    fun onBack(): Boolean {
        if (editingCode) { editingCode = false; return true }
        if (overlay == Overlay.RULES || overlay == Overlay.LOG) { overlay = Overlay.NONE; return true }
        // Back leaves a result overlay open and returns false, so the key is not swallowed.
        return false
    }

    companion object {
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no I, O, 0, 1
    }
}
