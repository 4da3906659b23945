package de.zenlavia.boop.tv

/** Screens shown over the board. */
enum class Overlay { NONE, RULES, LOG, RESULT }
