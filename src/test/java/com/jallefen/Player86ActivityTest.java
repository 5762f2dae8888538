/*
 * Runs the shared player tests on the second player Activity, whose tagged text adds metadata
 * title, author and year, then the track file.
 */
package com.jallefen;

public class Player86ActivityTest extends PlayerActivityTestBase {
    static final String FILE = "https://audio.example.com/tracks/morning.mp3";

    public Player86ActivityTest() {
        super(Audioplayer_1605943986_792770de3f.class, "Morning\nSunrise\nBo\n2020\n" + FILE, "Morning\n" + FILE);
    }
}
