/*
 * Turns a status page into a MediaSource. It strips the markup, splits the remaining text on
 * commas and parses six integers; whatever follows the sixth comma becomes the title.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Parses a stream server's status page, whose body is one line of seven values: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public final class ParseHtml {
    private ParseHtml() {
    }

    /** The page's statistics, or MediaSource.empty() when the page does not hold them. */
    public static MediaSource parse(String url, String html) {
        if (html == null) {
            return MediaSource.empty();
        }
        // Example: "<body>12,1,30,100,25,128,Artist - Song</body>" becomes
        // "12,1,30,100,25,128,Artist - Song".
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps later commas in the title, so "…,128,Song, Live" gives the title
        // "Song, Live".
        String[] values = body.split(",", 7);
        // Six numbers are required; the title is optional and defaults to "".
        if (values.length < 6) {
            return MediaSource.empty();
        }
        // Any field that is not a plain integer, for example "n/a", makes the whole page count as
        // empty.
        try {
            return new MediaSource(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                    values.length > 6 ? values[6].trim() : "");
        } catch (NumberFormatException e) {
            return MediaSource.empty();
        }
    }
}
