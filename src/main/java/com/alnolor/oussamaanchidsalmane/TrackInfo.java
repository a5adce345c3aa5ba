/*
 * Immutable set of three tags; nulls are replaced at construction, so readers never need to
 * null-check a field.
 */
package com.alnolor.oussamaanchidsalmane;

/**
 * Tags read from a track's source; a tag the source lacks is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
