/*
 * One playlist track as four final strings set by the constructor; the player screens list title
 * and resolve location for info.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

/**
 * One track of a playlist.
 */
final class AudioItem {
    final String location;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
