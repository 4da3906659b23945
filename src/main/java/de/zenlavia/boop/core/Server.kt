package de.zenlavia.boop.core

/**
 * Where the game lives.
 */
object Server {
  /**
   * A compile-time constant, so changing it needs a rebuild.
   */
  const val BASE = "https://game.example"
}
