/*
 * Turns one server JSON snapshot into an immutable GameState. from reads every field with the
 * org.json opt* getters, so absent keys fall back to defaults instead of throwing. Three JSONArray
 * helpers handle the list fields, and Square and Last parse the nested objects. The computed
 * properties and lookups then read this snapshot without touching JSON again.
 */
package de.zenlavia.boop.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the server says, at one frozen instant.
 */
data class GameState(
  val room: String,
  val you: Int,
  val names: List<String>,
  val online: List<Boolean>,
  val phase: String,
  val turn: Int,
  val board: List<Square>,
  val last: Last,
  val kittens: List<Int>,
  val cats: List<Int>,
  val placeable: Set<Int>,
  val graduatable: Set<Int>,
  val canKitten: Boolean,
  val canCat: Boolean,
  val winner: Int,
  val ready: List<Boolean>,
  val waiting: Boolean,
  val log: List<String>,
) {
  /**
   * Assumes exactly two players numbered 0 and 1, so you=0 gives 1 and you=1 gives 0.
   */
  val opponent: Int get() = 1 - you
  val myTurn: Boolean get() = turn == you
  val over: Boolean get() = phase == Phase.OVER

  /**
   * An index outside the board, such as Last.NONE's -1, yields Square.NONE instead of throwing.
   */
  fun at(i: Int): Square = if (i in board.indices) board[i] else Square.NONE
  /**
   * Returns 0 when the list is shorter than p, for example when the counts array was missing.
   */
  fun kittensOf(p: Int): Int = kittens.getOrElse(p) { 0 }
  fun catsOf(p: Int): Int = cats.getOrElse(p) { 0 }

  companion object {
    // A missing array reads as an empty list.
    private fun JSONArray?.ints(): List<Int> = List(this?.length() ?: 0) { this!!.getInt(it) }
    /**
     * The !! only runs when length is above zero, so the receiver is non-null there.
     */
    private fun JSONArray?.bools(): List<Boolean> = List(this?.length() ?: 0) { this!!.getBoolean(it) }
    private fun JSONArray?.strs(): List<String> = List(this?.length() ?: 0) { this!!.getString(it) }

    fun from(o: JSONObject): GameState = GameState(
      room = o.optString("room"),
      you = o.optInt("you"),
      names = o.optJSONArray("names").strs(),
      online = o.optJSONArray("online").bools(),
      phase = o.optString("phase"),
      turn = o.optInt("turn"),
      board = o.optJSONArray("board").let { a -> List(a?.length() ?: 0) { Square.from(a!!.getJSONObject(it)) } },
      last = Last.from(o.optJSONObject("last")),
      kittens = o.optJSONArray("kittens").ints(),
      cats = o.optJSONArray("cats").ints(),
      placeable = o.optJSONArray("placeable").ints().toSet(),
      graduatable = o.optJSONArray("graduatable").ints().toSet(),
      canKitten = o.optBoolean("canKitten"),
      canCat = o.optBoolean("canCat"),
      winner = o.optInt("winner", -1),
      ready = o.optJSONArray("ready").bools(),
      waiting = o.optBoolean("waiting"),
      log = o.optJSONArray("log").strs(),
    )
  }
}
