/*
 * Kinds of player; STREAM is the only one declared.
 */
package com.syvetro.hj.samiallah;

public enum PlayerType {
    STREAM
}
