/*
 * Parses the record of the previous move, rebuilding its move and taken lists through Move.from
 * and Taken.from.
 */
package de.zenlavia.boop.core

import org.json.JSONObject

/** What the previous move did. */
data class Last(val at: Int, val moves: List<Move>, val gone: List<Taken>) {
  companion object {
    val NONE = Last(-1, emptyList(), emptyList())

    fun from(o: JSONObject?): Last {
      // A missing object maps to NONE.
      if (o == null) return NONE
      val moves = o.optJSONArray("moves")
      val gone = o.optJSONArray("gone")
      return Last(
        at = o.optInt("at", -1),
        moves = List(moves?.length() ?: 0) { Move.from(moves!!.getJSONObject(it)) },
        gone = List(gone?.length() ?: 0) { Taken.from(gone!!.getJSONObject(it)) },
      )
    }
  }
}
