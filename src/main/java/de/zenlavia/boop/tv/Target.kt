package de.zenlavia.boop.tv

/**
 * Everything a stick can fly between. A stick's natural verbs are
 * direction → the nearest thing that way.
 *  - [Cell]: a board cell, stick-addressed.
 *  - [Head]: an entry in the head row.
 *  - [Pick]: a palette button.
 */
sealed interface Target {
    /**
     * Data classes compare by value, which the has() and indexOf lookups depend on.
     */
    data class Cell(val at: Int) : Target
    data class Head(val index: Int) : Target
    /** [kind] is the piece kind it picks. */
    data class Pick(val kind: Int) : Target
}
