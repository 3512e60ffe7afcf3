/*
 * Plain holder for four tag strings, each null until something sets it.
 */
package com.mivorio.dev396765.app388447;

/**
 * The tags read from a bundled audio file (an asset track).
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
