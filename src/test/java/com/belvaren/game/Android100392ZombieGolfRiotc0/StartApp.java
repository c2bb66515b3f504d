/*
 * Starts the app as the home screen does and prints the loaded page, the title of any dialog
 * shown, and each NowisStat line, for inspection by hand. It asserts nothing, so it passes
 * whatever the launcher does, short of an exception.
 */
package com.belvaren.game.Android100392ZombieGolfRiotc0;

import static org.robolectric.Shadows.shadowOf;

import com.nowistech.game.NowisAdController.NowisStat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as the home screen does: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Launcher launcher = LauncherTest.start(LauncherTest.home());

        System.out.println("page: " + shadowOf(launcher.mWebView).getLastLoadedUrl());
        if (ShadowAlertDialog.getLatestAlertDialog() != null)
            System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        for (ShadowLog.LogItem stat : ShadowLog.getLogsForTag(NowisStat.TAG))
            System.out.println("stat: " + stat.msg);
    }
}
