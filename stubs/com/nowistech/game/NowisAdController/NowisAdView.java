/*
 * Stand-in for the maker's NowisAdView ad SDK class, which can't be had: only the static members the app calls.
 */
package com.nowistech.game.NowisAdController;

public class NowisAdView {
    public static boolean repeatPrompt = false;
    static int clickCount = 0;

    public static void resetClickCount() {
        clickCount = 0;
    }
}
