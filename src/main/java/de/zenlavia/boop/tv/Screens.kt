/*
 * Draws the lobby, the in-game table and three full-screen overlays from an AppState and a
 * GameState passed in. None of these composables changes either state. They only read focus, code
 * and loading fields from AppState and the board, players and log from GameState. TableScreen
 * splits the screen into a square BoardView and a SidePanel. BoardView places the focus cursor,
 * the pieces and the fading ghosts with the same cell-and-margin formula, so they line up. The
 * piece animations are keyed on the `state.last` snapshot and replay whenever a new one arrives.
 * Pieces pushed off the board are looked up in `app.previous`, because the current state no longer
 * holds them.
 */
package de.zenlavia.boop.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.zenlavia.boop.core.Art
import de.zenlavia.boop.core.BoardArt
import de.zenlavia.boop.core.CELLS
import de.zenlavia.boop.core.GameState
import de.zenlavia.boop.core.Ink
import de.zenlavia.boop.core.Kind
import de.zenlavia.boop.core.Phase
import de.zenlavia.boop.core.Square

// === Lobby ===

@Composable
fun LobbyScreen(app: AppState) {
    // The lobby has three focus rows. Row 0 is quick game. Row 1 holds the four code glyphs at
    // columns 0 to 3 and the join button at column 4. Row 2 is the AI game.
    Column(
        Modifier.fillMaxSize().padding(64.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("BOOP.", Type.title)
        Spacer(Modifier.height(10.dp))
        Text("Zwei Katzen, ein Kissen, sechs mal sechs Felder.", Type.small)
        Spacer(Modifier.height(36.dp))

        Panel(Modifier.width(460.dp), focused = app.lobbyRow == 0) {
            Text(if (app.joining) "Verbinde …" else "Schnelles Spiel", Type.head)
        }
        Spacer(Modifier.height(14.dp))

        Row(
            Modifier.width(460.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reads `app.code[0]` to `app.code[3]`, so the code must hold at least four glyphs.
            for (i in 0 until 4) {
                val glyph = app.code[i]
                val focused = app.lobbyRow == 1 && app.lobbyCol == i
                // Only the focused glyph can show the editing state, and only while
                // `app.editingCode` is set. So at most one glyph is marked as being edited.
                Panel(
                    Modifier.width(64.dp),
                    focused = focused,
                    editing = focused && app.editingCode,
                    pad = PaddingValues(vertical = 12.dp),
                ) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(glyph.toString(), Type.count)
                    }
                }
            }
            // The weight gives the join panel whatever width the four glyph panels and gaps leave:
            // 460 − 4·64 − 4·8 = 172dp.
            Panel(
                Modifier.weight(1f),
                focused = app.lobbyRow == 1 && app.lobbyCol == 4,
            ) {
                Text("Beitreten", Type.head)
            }
        }
        Spacer(Modifier.height(14.dp))

        Panel(Modifier.width(460.dp), focused = app.lobbyRow == 2) {
            Text("KI-Gegner spielen", Type.head)
        }
        Spacer(Modifier.height(26.dp))
        // The status line takes the first case that holds: a join error, then art still loading,
        // then the default line. Only the error is tinted with `Ink.bad`.
        Text(
            when {
                app.joinError != null -> app.joinError!!
                !app.artReady -> "Brett und Steine werden geladen …"
                else -> "Zu zweit, je ein Fernseher, ein Server dazwischen."
            },
            if (app.joinError != null) Type.small.copy(color = Ink.bad) else Type.small,
        )
    }
}

// === Table ===

@Composable
fun TableScreen(s: GameState, images: Map<String, ImageBitmap>, app: AppState, pick: Int) {
    Row(
        Modifier.fillMaxSize().padding(28.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The board fills the full height and is kept square. The side panel takes the remaining
        // width through its weight.
        BoardView(s, images, app, Modifier.fillMaxHeight().aspectRatio(1f))
        SidePanel(s, images, app, pick, Modifier.weight(1f).fillMaxHeight())
    }
}

@Composable
private fun BoardView(
    state: GameState,
    images: Map<String, ImageBitmap>,
    app: AppState,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier) {
        // Cell size and board margin as fractions of the board image's side.
        val side = minOf(maxWidth, maxHeight)
        val cell = side * 0.12760417f
        val margin = side * 0.1171875f

        // If the board image is missing, no background is drawn, but the cursor and pieces still
        // are.
        images["board"]?.let { Image(it, contentDescription = null, Modifier.size(side)) }

        // Focus cursor: coral while a graduation is pending, teal otherwise.
        val focus = app.focus
        // The cursor is drawn only when the focused cell is one of `app.board.cells`.
        for (at in app.board.cells) {
            if (focus is Target.Cell && focus.at == at) {
                val tint = if (state.phase == Phase.GRADUATE) Ink.coralLight else Ink.tealLight
                // Uses the same offset, `margin + cell·col` and `margin + cell·row`, as the
                // pieces, so the frame sits exactly over a piece.
                Box(
                    Modifier
                        .offset(
                            cell * BoardArt.col(at) + margin,
                            cell * BoardArt.row(at) + margin,
                        )
                        .size(cell)
                        .background(tint.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                        .border(4.dp, tint, RoundedCornerShape(8.dp)),
                )
            }
        }

        // Every occupied square is drawn in index order. Empty squares are skipped.
        for (index in 0 until CELLS) {
            val piece = state.at(index)
            if (piece.empty) continue
            Piece(index, piece, state, images, cell, margin)
        }

        // Pieces pushed off the board fly out from where they stood before the move.
        for (off in state.last.moves) {
            // A destination of -1 marks a piece pushed off the board. If there is no previous
            // snapshot, these pieces are not shown.
            if (off.to != -1) continue
            val piece = app.previous?.at(off.from) ?: continue
            if (piece.empty) continue
            Ghost(off.from, piece.owner, piece.kind, state, images, cell, margin, leaving = true)
        }
        // Pieces removed from the board fade out in place.
        for (gone in state.last.gone) {
            // Removed pieces carry their own owner and kind, so no previous snapshot is needed.
            Ghost(gone.at, gone.owner, gone.kind, state, images, cell, margin, leaving = false)
        }
    }
}

@Composable
private fun Piece(
    index: Int,
    piece: Square,
    state: GameState,
    images: Map<String, ImageBitmap>,
    cell: Dp,
    margin: Dp,
) {
    // Without an image for this owner and kind, the piece is not drawn at all.
    val image = images[Art.key(piece.owner, piece.kind)] ?: return
    // Only the first move ending on this square counts.
    val move = state.last.moves.firstOrNull { it.to == index }
    // Both animations restart whenever a new move snapshot arrives.
    val revision = state.last
    // The slide starts at 1, which is full displacement back at the origin square, and runs to 0
    // over 220ms. Keying on the snapshot and index gives each new move a fresh Animatable.
    val slide = remember(revision, index) { Animatable(if (move != null) 1f else 0f) }
    LaunchedEffect(revision, index) { if (move != null) slide.animateTo(0f, tween(220)) }
    // Only the piece on the last placed square pops, growing from 0.55 to full size over 260ms.
    val scale = remember(revision, index) { Animatable(if (state.last.at == index) 0.55f else 1f) }
    LaunchedEffect(revision, index) {
        if (state.last.at == index) scale.animateTo(1f, tween(260))
    }

    // Example: a move from column 2 to column 3 starts with dx = (2 − 3)·1 = −1 cell, so the piece
    // begins one cell to the left and ends at 0.
    val dx = if (move != null) (BoardArt.col(move.from) - BoardArt.col(index)) * slide.value else 0f
    val dy = if (move != null) (BoardArt.row(move.from) - BoardArt.row(index)) * slide.value else 0f
    Image(
        image,
        contentDescription = null,
        Modifier
            .offset(margin + cell * (BoardArt.col(index) + dx), margin + cell * (BoardArt.row(index) + dy))
            .size(cell)
            .scale(scale.value),
    )
}

@Composable
private fun Ghost(
    index: Int,
    owner: Int,
    kind: Int,
    state: GameState,
    images: Map<String, ImageBitmap>,
    cell: Dp,
    margin: Dp,
    leaving: Boolean,
) {
    val image = images[Art.key(owner, kind)] ?: return
    val revision = state.last
    // `t` runs from 0 to 1: over 480ms for pieces pushed off the board and 520ms for removed
    // pieces.
    val t = remember(revision, index, leaving) { Animatable(0f) }
    LaunchedEffect(revision, index, leaving) { t.animateTo(1f, tween(if (leaving) 480 else 520)) }
    // Leaving pieces fly away from the last placement; the others stay where they stood.
    val dx = if (state.last.at >= 0) BoardArt.col(index) - BoardArt.col(state.last.at) else 0
    val dy = if (state.last.at >= 0) BoardArt.row(index) - BoardArt.row(state.last.at) else 0
    // Example: placement at column 2 and a ghost at column 4 give dx = 2, so at t = 1 the ghost
    // sits 2.8 cells further right.
    val flyX = if (leaving) dx * 1.4f * t.value else 0f
    val flyY = if (leaving) dy * 1.4f * t.value else 0f
    // A leaving ghost shrinks to 0.7 of its size, and a removed ghost grows to 1.5. Both fade to
    // alpha 0 as `t` reaches 1.
    Image(
        image,
        contentDescription = null,
        Modifier
            .offset(
                margin + cell * (BoardArt.col(index) + flyX),
                margin + cell * (BoardArt.row(index) + flyY),
            )
            .size(cell)
            .scale(if (leaving) 1f - t.value * 0.3f else t.value * 0.5f + 1f)
            .alpha(1f - t.value),
    )
}

@Composable
private fun SidePanel(
    state: GameState,
    images: Map<String, ImageBitmap>,
    app: AppState,
    pick: Int,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val focus = app.focus
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Head targets 0 and 1 are the info panel and the settings panel, in that order.
            Panel(focused = focus is Target.Head && focus.index == 0) {
                Text("i", Type.head)
            }
            Panel(focused = focus is Target.Head && focus.index == 1) {
                Text("⚙", Type.head)
            }
            Spacer(Modifier.weight(1f))
            Text("RAUM ${state.room}", Type.small)
        }

        // The own player row always comes first and the opponent's second, whatever their seat
        // numbers.
        PlayerRow(state, images, app, pick, state.you, mine = true)
        PlayerRow(state, images, app, pick, state.opponent, mine = false)

        Panel(Modifier.fillMaxWidth()) {
            Text(notice(state), Type.body)
        }

        // The weight lets the log take the remaining height. Because its content is bottom-aligned
        // and unbounded, clipping cuts the oldest lines off the top when they overflow.
        Panel(Modifier.fillMaxWidth().weight(1f).clipToBounds()) {
            Column(Modifier.wrapContentHeight(Alignment.Bottom, unbounded = true), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The nine newest lines, held to the bottom so that the newest stay in view where
                // fewer fit. The log overlay shows up to sixteen.
                for (line in state.log.takeLast(9)) {
                    Text(line, Type.small)
                }
            }
        }
    }
}

@Composable
private fun PlayerRow(
    state: GameState,
    images: Map<String, ImageBitmap>,
    app: AppState,
    pick: Int,
    who: Int,
    mine: Boolean,
) {
    val side = Ink.side(who)
    // The row of the player whose turn it is gets the editing highlight, but only while the game
    // is not over.
    val active = state.turn == who && !state.over
    val focus = app.focus
    Panel(Modifier.fillMaxWidth(), editing = active) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A seat outside the online list, or a seat that is offline, gets the grey dot.
                val dot = if (who >= 0 && who < state.online.size && state.online[who]) Ink.good else Color(0xFF44525A)
                Box(Modifier.size(10.dp).background(dot, CircleShape))
                Spacer(Modifier.width(8.dp))
                // If the names list does not cover this seat, a dash is shown.
                val name = if (who >= 0 && who < state.names.size) state.names[who] else "—"
                Text(name + if (mine) "  (du)" else "", Type.head.copy(color = side))
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (kind in listOf(Kind.KITTEN, Kind.CAT)) {
                    val count = if (kind == Kind.KITTEN) state.kittensOf(who) else state.catsOf(who)
                    // Dimming applies only to the own row, for kinds listed in `app.board.picks`.
                    val dimmed = mine && kind in app.board.picks
                    val focused = focus is Target.Pick && focus.kind == kind && mine
                    Panel(
                        focused = focused,
                        editing = mine && pick == kind && state.myTurn && !state.over,
                        accent = side,
                        pad = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Row(verticalAlignment = Alignment.Bottom) {
                            Image(
                                images[Art.key(who, kind)] ?: return@Row,
                                contentDescription = null,
                                Modifier.size(26.dp).alpha(if (dimmed) 0.35f else 1f),
                            )
                            Spacer(Modifier.width(10.dp))
                            Text("$count", Type.count)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The notice takes the first case that holds, in this order: waiting for the second person, game
 * over, opponent's turn, graduation, then the default prompt to place.
 */
private fun notice(s: GameState): String = when {
    s.waiting -> "Warte auf die zweite Person. Raumcode ist ${s.room}."
    s.over -> if (s.winner == s.you) "Gewonnen." else "Verloren."
    // If the opponent's seat has no name entry, a generic label is used.
    !s.myTurn -> "${s.names.getOrElse(s.opponent) { "Die andere Seite" }} ist dran."
    s.phase == Phase.GRADUATE -> "Alle acht liegen im Feld — wähle einen Stein, der befördert wird."
    else -> "Setze einen Stein."
}

// === Rules, log, result ===

@Composable
fun RulesOverlay() {
    Backdrop {
        Column(Modifier.width(720.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("BOOP.", Type.title)
            Spacer(Modifier.height(10.dp))
            Text("Setze einen Stein. Setzt er eine Katze, schiebt sich alles ringsum eins weiter.", Type.body)
            Text("Katzen, die dabei vom Feld rutschen, gehen an ihre Besitzerin zurück.", Type.body)
            Text("Drei einfarbige Dreiergruppen werden zu einer Katze befördert.", Type.body)
            Spacer(Modifier.height(24.dp))
            Panel(focused = true) { Text("Verstanden", Type.head) }
        }
    }
}

@Composable
fun LogOverlay(log: List<String>) {
    Backdrop {
        Column(Modifier.width(880.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Verlauf", Type.title)
            Spacer(Modifier.height(8.dp))
            // Only the sixteen newest lines are listed. The empty notice appears only when the log
            // has no lines at all.
            for (line in log.takeLast(16)) Text(line, Type.body)
            if (log.isEmpty()) Text("Noch nichts geschehen.", Type.small)
            Spacer(Modifier.height(8.dp))
            Text("OK schließt.", Type.small)
        }
    }
}

@Composable
fun ResultOverlay(s: GameState) {
    Backdrop {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Any winner value other than `s.you` shows the loss title.
            Text(if (s.winner == s.you) "Gewonnen" else "Verloren", Type.title)
            Spacer(Modifier.height(10.dp))
            // A negative winner is read as seat 0. An index past the names list yields an empty
            // name.
            Text("${s.names.getOrElse(s.winner.coerceAtLeast(0)) { "" }} hat die Partie geholt.", Type.body)
            Spacer(Modifier.height(24.dp))
            Panel(focused = true) { Text("Zurück ins Menü", Type.head) }
        }
    }
}

@Composable
private fun Backdrop(content: @Composable () -> Unit) {
    // The backdrop covers the whole screen and centres one padded panel. All three overlays place
    // their content inside it.
    Box(
        Modifier.fillMaxSize().background(Ink.backdrop),
        contentAlignment = Alignment.Center,
    ) {
        Panel(pad = PaddingValues(horizontal = 40.dp, vertical = 32.dp)) { content() }
    }
}
