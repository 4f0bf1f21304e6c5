/*
 * Holds the listener counts, bitrate, status and song title parsed from a server's one-line status
 * report. Lines that cannot be parsed give the shared empty instance, whose numbers are 0 and
 * whose title is "".
 */
package com.garvevik.laughing;

/**
 * A live stream's status as its server reports it. The shared empty instance stands for a status
 * that could not be read.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int status;
    int currentListeners;
    int listenerCapacity;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the comma-separated status line: current listeners, stream status, peak listeners,
     * max listeners, unique listeners, bitrate and song title, which may hold commas itself.
     * Anything else gives the empty instance.
     */
    static StreamInfo parse(String line) {
        // The limit of 7 keeps any commas in the title inside the last field. For example,
        // "3,1,10,100,7,128,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            // Fewer than seven fields means the line is not a status line.
            return EMPTY;
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            // Capacity is taken from max listeners, since the line has no separate field for it.
            info.listenerCapacity = info.maxListeners;
            // Field 4, unique listeners, is skipped and not stored.
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch (NumberFormatException e) {
            // Any non-numeric field discards the whole line rather than returning a half-filled
            // instance.
            return EMPTY;
        }
    }

    String getSongTitle() {
        return songTitle;
    }
}
