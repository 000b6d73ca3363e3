/*
 * Holds a fixed demo source: a display name, a URL and a ready-made M3U text with two HLS test
 * entries in a single group.
 */
package de.eldanex.auroratv;

/** Public Apple HLS streams for verifying Media3 against known endpoints. */
final class PlayDemo {
    static final String NAME = "Apple Test";
    static final String URL =
            "https://review-host.example/review.m3u";
    /**
     * Each entry is an `#EXTINF` line with `group-title` and a display name after the comma,
     * followed by the stream URL line.
     */
    static final String PLAYLIST =
            "#EXTM3U\n"
                    + "#EXTINF:-1 group-title=\"Apple Test\",Apple BipBop\n"
                    + "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_ts/master.m3u8\n"
                    + "#EXTINF:-1 group-title=\"Apple Test\",Apple BipBop 16:9\n"
                    + "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8\n";
}
