package de.zenlavia.boop.core

/**
 * Turn intent: what a player may do right now.
 */
object Turn {

    /** Placeable cells, or graduatable ones while graduating; none while waiting or over. */
    fun cells(s: GameState?): Set<Int> {
        if (s == null || s.waiting || s.over) return emptySet()
        return if (s.phase == Phase.GRADUATE) s.graduatable else s.placeable
    }

    /** Both kinds are in hand, so the player has to pick. */
    fun canPickKind(s: GameState?): Boolean =
        s != null && !s.waiting && !s.over && s.myTurn && s.phase == Phase.PLAY && s.canKitten && s.canCat

    /** The one kind in hand. When both are in hand the player picks, so no default. */
    fun onlyKind(s: GameState?): Int? {
        if (s == null || s.waiting || s.over || !s.myTurn || s.phase != Phase.PLAY) return null
        if (s.canKitten && s.canCat) return null
        if (s.canKitten) return Kind.KITTEN
        if (s.canCat) return Kind.CAT
        return null
    }

    const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no I, O, 0, 1

    // Columns run a to f left to right, rows 6 down to 1 from the top.
    fun field(i: Int): String {
        // Cells are numbered row by row from the top left, so 0 is a6, 7 is b5 and 35 is f1.
        val col = 'a' + (i % SIZE)
        val row = SIZE - i / SIZE
        return "$col$row"
    }
}
