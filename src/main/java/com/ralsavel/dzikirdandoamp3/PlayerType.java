/*
 * Holds a single constant, so every PlayerType value is STREAM or null.
 */
package com.ralsavel.dzikirdandoamp3;

/** How the player gets its audio; streaming is the only kind. */
public enum PlayerType {
    STREAM
}
