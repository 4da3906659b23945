package de.zenlavia.boop.core

/** The grid is six by six. */
const val SIZE = 6
/**
 * 6 × 6 = 36 cells, indexed 0..35.
 */
const val CELLS = SIZE * SIZE
