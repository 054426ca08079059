/*
 * Declares one constant, STREAM, so every value of this type is STREAM or null.
 */
package com.pribevia.radioapp;

/** How the app plays audio: STREAM plays each track from its URL as it arrives. */
public enum PlayerType {
    STREAM
}
