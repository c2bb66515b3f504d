/*
 * Tests Launcher and Main under Robolectric, always entering through splash as the home screen or
 * a shortcut would. Its static helpers are shared with the other test classes. home builds the
 * launcher intent, and start runs splash and then the activity splash started. logged searches the
 * NowisStat log lines, setMaturity edits the app's manifest meta-data, and click presses a dialog
 * button and runs the main-looper work it queued.
 */
package com.belvaren.game.Android100392ZombieGolfRiotc0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nowistech.game.NowisAdController.NowisStat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Equals Launcher.BASE_URL + "/" + Launcher.MOBILE_DIR + "/", as the play.php check in
     * mainShowsGameInItsOrientation shows.
     */
    static final String STORE = "http://www.appstore.example/mobile/";

    static Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts splash with the intent, then the activity that splash hands on, as Android would. */
    static Launcher start(Intent intent) {
        // setup runs splash through create, start and resume. It must then be finishing, since
        // splash only forwards its intent.
        splash entry = Robolectric.buildActivity(splash.class, intent).setup().get();
        assertTrue(entry.isFinishing());
        // Launcher gets exactly the intent splash started, so extras pass through as they would on
        // a device.
        return Robolectric.buildActivity(Launcher.class, shadowOf(entry).getNextStartedActivity()).setup().get();
    }

    static boolean logged(String stat) {
        // Each stat line starts with the action followed by a space, e.g. "view game=417_SpaceRace
        // device=... region=...". So logged("list") matches a "list" stat but not an action that
        // merely starts with "list".
        return ShadowLog.getLogsForTag(NowisStat.TAG).stream().anyMatch(log -> log.msg.startsWith(stat + " "));
    }

    static void setMaturity(String maturity) {
        // Edits the installed package's meta-data in place, so later reads of NOWIS_MATURITY see
        // it. This fails with a NullPointerException if the manifest declares no meta-data.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("NOWIS_MATURITY", maturity);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // AlertDialog delivers button callbacks through a message on the main looper, so idle runs
        // them before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void resetStaticState() {
        JavaScriptInterface._instance = null;
        splash.keepAliveRunning = false;
    }

    @Test
    public void homeStartLoadsLaunchPageAndRegistersInterface() throws InterruptedException {
        Launcher launcher = start(home());

        assertEquals("file:///android_asset/launcher/mobile/launch.html", shadowOf(launcher.mWebView).getLastLoadedUrl());
        assertTrue(logged("launch"));
        assertTrue(shadowOf(launcher.mWebView).getJavascriptInterface("Android") instanceof JavaScriptInterface);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The keep-alive flag is set after start returns, so this waits up to 50 × 20 ms, about 1
        // second.
        for (int i = 0; i < 50 && !splash.keepAliveRunning; i++) Thread.sleep(20);
        assertTrue(splash.keepAliveRunning);
    }

    @Test
    public void shortcutStartLoadsStorePages() {
        // The device id set here reappears as device_id=dev42 in the expected URL.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        Launcher view = start(home().putExtra("EXTRA_ACTION", "view")
                .putExtra("EXTRA_GAME_ID", "417_SpaceRace").putExtra("EXTRA_GAME_COPY", "2"));
        // With no maturity meta-data set, the URL carries maturity=all, and region is the default
        // locale's country.
        assertEquals(STORE + "launch.php?showScreenShot=0&launcher_game_id=417&copy=2&maturity=all&device_id=dev42&region="
                + Locale.getDefault().getCountry(), shadowOf(view.mWebView).getLastLoadedUrl());

        Launcher list = start(home().putExtra("EXTRA_ACTION", "list"));
        // A list shortcut opens index.php with this app's own id 392 and copy 0.
        assertTrue(shadowOf(list.mWebView).getLastLoadedUrl().startsWith(STORE + "index.php?launcher_game_id=392&copy=0&"));
        assertTrue(logged("list"));

        Launcher store = start(home().putExtra("EXTRA_ACTION", "view")
                .putExtra("EXTRA_GAME_ID", "500_hobby18").putExtra("EXTRA_GAME_COPY", "0"));
        // Viewing the store app's own id 500_hobby18 opens index.php, not launch.php as for other
        // games.
        assertTrue(shadowOf(store.mWebView).getLastLoadedUrl().startsWith(STORE + "index.php?launcher_game_id=500&"));
    }

    @Test
    public void matureGameWarns() {
        setMaturity("mature");
        Launcher entered = start(home());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(entered.getString(R.string.maturity_warning_title), shadowOf(warning).getTitle().toString());
        // Accepting closes the warning and keeps the launcher open.
        click(warning, AlertDialog.BUTTON_POSITIVE);
        assertFalse(warning.isShowing());
        assertFalse(entered.isFinishing());

        Launcher left = start(home());
        // Refusing logs deny_adult and finishes the launcher.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(logged("deny_adult"));
        assertTrue(left.isFinishing());
    }

    @Test
    public void backKeyGoesBackInPageAndFullProgressShowsIt() {
        Launcher launcher = start(home());
        // The page stays hidden until loading reaches 100 percent.
        assertEquals(View.INVISIBLE, launcher.mWebView.getVisibility());

        // Back is consumed (true) and passed to the page as a goBack() call instead of leaving the
        // activity.
        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:goBack()", shadowOf(launcher.mWebView).getLastLoadedUrl());

        shadowOf(launcher.mWebView).getWebChromeClient().onProgressChanged(launcher.mWebView, 100);
        assertEquals(View.GONE, launcher.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
        assertEquals(View.VISIBLE, launcher.mWebView.getVisibility());
    }

    @Test
    public void outsideLinksOpenOutsideTheApp() {
        Launcher launcher = start(home());
        WebViewClient links = shadowOf(launcher.mWebView).getWebViewClient();
        // Store URLs keep loading in the WebView itself.
        links.shouldOverrideUrlLoading(launcher.mWebView, STORE + "index.php");
        assertEquals(STORE + "index.php", shadowOf(launcher.mWebView).getLastLoadedUrl());

        // Other URLs go to an outside activity, and the WebView keeps its last store page.
        links.shouldOverrideUrlLoading(launcher.mWebView, "http://other.example/");
        assertEquals("http://other.example/", shadowOf(launcher).getNextStartedActivity().getDataString());
        assertEquals(STORE + "index.php", shadowOf(launcher.mWebView).getLastLoadedUrl());
    }

    @Test
    public void mainShowsGameInItsOrientation() {
        // Set before the activity is built, because Main reads it in onCreate.
        Launcher.runnginGameOrientation = "landscape";
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
                new Intent().putExtra("PLAY_GAME_ID", "392_ZombieGolfRiot")).setup();
        Main main = controller.get();
        WebView game = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(STORE + "play.php?game_id=392_ZombieGolfRiot", shadowOf(game).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // setup has resumed Main, and pausing must clear the flag.
        assertTrue(Main.isRunning);
        controller.pause();
        assertFalse(Main.isRunning);
    }
}
