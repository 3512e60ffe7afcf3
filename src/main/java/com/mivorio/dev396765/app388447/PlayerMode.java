/*
 * One constant, so any switch over it has a single case.
 */
package com.mivorio.dev396765.app388447;

/**
 * How the player gets its audio. Streaming is the only mode the screens use.
 */
public enum PlayerMode {
    STREAM
}
