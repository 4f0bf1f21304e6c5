/*
 * The kinds of player that can be stored in the preferences; STREAM is the only one.
 */
package com.garvevik.laughing;

enum PlayerType {
    STREAM
}
