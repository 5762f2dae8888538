/*
 * Runs the shared player tests on one player Activity, with the dialog texts it must show.
 */
package com.jallefen;

public class Player84ActivityTest extends PlayerActivityTestBase {
    public Player84ActivityTest() {
        super(Audioplayer_1605943984_ae0248f97e.class, "Morning\nAnn\nDawn\nFolk\nA quiet start", "Morning\nA quiet start");
    }
}
