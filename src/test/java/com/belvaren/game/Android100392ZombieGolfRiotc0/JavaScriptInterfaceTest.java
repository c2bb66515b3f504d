/*
 * Tests the JavaScript bridge that Launcher registers as "Android" by calling its methods the way
 * a page would, under Robolectric. Each test writes its files into a temporary folder served by
 * StoreServer. The JVM's HTTP proxy properties point at that server, so the app's store URLs reach
 * it unchanged. Before each test the static flags are reset and a fresh Launcher is started from
 * the home screen through LauncherTest.start. Results are read back from the shadows: started
 * activities, toasts, dialogs, broadcasts and the NowisStat log lines.
 */
package com.belvaren.game.Android100392ZombieGolfRiotc0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nowistech.game.NowisAdController.NowisAdView;
import com.nowistech.game.NowisAdController.NowisStat;
import com.sun.net.httpserver.HttpServer;

import example.appstore.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {
    @Rule
    public TemporaryFolder storeFolder = new TemporaryFolder();
    private HttpServer store;
    private Launcher launcher;
    private JavaScriptInterface android;

    @Before
    public void startStoreAndLauncher() throws IOException {
        // Port 0 lets the system pick a free port, and the proxy port below reads back the one
        // actually bound.
        store = StoreServer.start(storeFolder.getRoot().toPath(), 0);
        // With these two properties, java.net HTTP requests to any host go to the local store, so
        // the store host needs no DNS entry.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(store.getAddress().getPort()));
        // These statics can outlive a test, so each test clears them here to start from the same
        // state whatever ran before.
        JavaScriptInterface._instance = null;
        splash.keepAliveRunning = false;
        NowisAdView.repeatPrompt = false;
        startLauncher();
    }

    private void startLauncher() {
        launcher = LauncherTest.start(LauncherTest.home());
        // The interface is the object the launcher attached to its WebView under the name
        // "Android", not a new instance, so calls act on the running launcher.
        android = (JavaScriptInterface) shadowOf(launcher.mWebView).getJavascriptInterface("Android");
    }

    @After
    public void stopStore() {
        store.stop(0);
        // The properties are cleared so that later tests in the same JVM are not sent to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Creates the file with its own path as its content, so each served file has distinct bytes:
     * serve("apk/a.apk") makes apk/a.apk containing "apk/a.apk" and returns those bytes for
     * comparing with the download.
     */
    private byte[] serve(String path) throws IOException {
        Path file = storeFolder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, path.getBytes());
        return path.getBytes();
    }

    private byte[] downloaded(String name) throws IOException {
        return Files.readAllBytes(new File(launcher.getFilesDir(), name).toPath());
    }

    private void assertInstallerOpened(String name) throws InterruptedException {
        // The installer may be started after the call returns, so this waits up to 100 × 20 ms,
        // about 2 seconds, for a started activity before taking it.
        for (int i = 0; i < 100 && shadowOf(launcher).peekNextStartedActivity() == null; i++) Thread.sleep(20);
        Intent installer = shadowOf(launcher).getNextStartedActivity();
        // An installer request is a VIEW intent on the downloaded file's URI with the APK MIME
        // type.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(new File(launcher.getFilesDir(), name)), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void showToastShowsText() {
        android.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadGameStartsMain() {
        // Id and name are joined with an underscore: "392" and "ZombieGolfRiot" become
        // "392_ZombieGolfRiot", which lands in the intent extra, the Launcher statics and
        // NowisStat.
        android.loadGame("392", "ZombieGolfRiot", "mature", "landscape");

        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Main.class.getName(), game.getComponent().getClassName());
        assertEquals("392_ZombieGolfRiot", game.getStringExtra("PLAY_GAME_ID"));
        assertEquals("392_ZombieGolfRiot", Launcher.runnginGameId);
        assertEquals("landscape", Launcher.runnginGameOrientation);
        assertEquals("392_ZombieGolfRiot", NowisStat.getInstance().getMGameId());
        // setUp cleared repeatPrompt, so true here can only come from loadGame.
        assertTrue(NowisAdView.repeatPrompt);
    }

    @Test
    public void bookmarkGameInstallsShortcutThatOpensGame() throws Exception {
        // The icon sits at resource/<id>_<name>/graphics_src/icon_2.png in the store. Its odd 7×5
        // size lets the width check below tell it from any default icon.
        File icon = new File(storeFolder.newFolder("resource", "392_ZombieGolfRiot", "graphics_src"), "icon_2.png");
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", icon);

        android.bookmarkGame("392", "ZombieGolfRiot", "Zombie Golf Riot", "1");

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, because the shortcut install is expected to be the
        // most recent one.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Zombie Golf Riot", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The default of true makes this pass only if the extra was really set to false.
        assertFalse(shortcut.getBooleanExtra("duplicate", true));
        assertEquals(7, ((Bitmap) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
        assertTrue(LauncherTest.logged("bookmark game=392_ZombieGolfRiot"));

        // Round-trips the stored intent through its URI string form, so only what survives that
        // form counts when the shortcut is later opened.
        Intent stored = Intent.parseUri(((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).toUri(0), 0);
        assertEquals(splash.class.getName(), stored.getComponent().getClassName());
        Launcher opened = LauncherTest.start(stored);
        // The copy argument "1" passed to bookmarkGame comes back as copy=1 in the launch URL.
        assertTrue(shadowOf(opened.mWebView).getLastLoadedUrl().contains("launch.php?showScreenShot=0&launcher_game_id=392&copy=1&"));
    }

    @Test
    public void moreGameSearchesMakerInMarket() {
        android.moreGame("392", "ZombieGolfRiot", "Zombie Golf Riot", "0");
        // The market search is for the maker's name, not for the game passed in.
        assertEquals(Uri.parse("market://search?q=belvaren"), shadowOf(launcher).getNextStartedActivity().getData());
    }

    @Test
    public void downloadGameSavesApkAndOpensInstaller() throws Exception {
        // Store APKs are looked up as apk/<id>_<name>_c0_v1.appstore.apk and saved under the same
        // file name.
        byte[] apk = serve("apk/392_ZombieGolfRiot_c0_v1.appstore.apk");

        android.downloadGame("392", "ZombieGolfRiot", "Zombie Golf Riot", "0");
        assertEquals("downloading Zombie Golf Riot...", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(apk, downloaded("392_ZombieGolfRiot_c0_v1.appstore.apk"));
        assertInstallerOpened("392_ZombieGolfRiot_c0_v1.appstore.apk");

        // The store answers 404 for a game it lacks, and no file may be left behind.
        android.downloadGame("999", "Missing", "Missing", "0");
        assertFalse(new File(launcher.getFilesDir(), "999_Missing_c0_v1.appstore.apk").exists());
    }

    @Test
    public void sendViewStatLogsListAndView() {
        // "list" is logged with no game check, while "view" must carry the game built from id and
        // name, "417_SpaceRace".
        android.sendViewStat("417", "SpaceRace", "list");
        assertTrue(LauncherTest.logged("list"));
        android.sendViewStat("417", "SpaceRace", "view");
        assertTrue(LauncherTest.logged("view game=417_SpaceRace"));
    }

    @Test
    public void sendGenericStatPromptsForMissingStore() throws Exception {
        // freebies18 (id 100) and hobby18 (id 500) are the two store apps: the non-mature launcher
        // offers the first, the mature one the second.
        byte[] freebies = serve("apk/100_freebies18arcades_c0_v9.appstore.apk");
        byte[] hobby = serve("apk/500_hobby18_c0_v9.appstore.apk");

        android.sendGenericStat("list");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.download_freebies18_title), shadowOf(prompt).getTitle().toString());
        assertTrue(LauncherTest.logged("list"));
        LauncherTest.click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertTrue(LauncherTest.logged("install_appstore"));
        // Whichever store is offered, it is saved as freebies18.apk.
        assertInstallerOpened("freebies18.apk");
        assertArrayEquals(freebies, downloaded("freebies18.apk"));

        android.sendGenericStat("list");
        LauncherTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(LauncherTest.logged("deny_appstore"));

        // The maturity is only taken into account by a launcher started after the change, so a new
        // one is started.
        LauncherTest.setMaturity("mature");
        startLauncher();
        android.sendGenericStat("list");
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt must belong to the newly started launcher, not to the one from earlier in
        // this test.
        assertSame(launcher, ((ContextWrapper) prompt.getContext()).getBaseContext());
        assertEquals(launcher.getString(R.string.download_hobby18_title), shadowOf(prompt).getTitle().toString());
        LauncherTest.click(prompt, AlertDialog.BUTTON_POSITIVE);
        // freebies18.apk already holds the first download, so the test waits until its content
        // changes to the hobby18 bytes.
        for (int i = 0; i < 100 && !Arrays.equals(hobby, downloaded("freebies18.apk")); i++) Thread.sleep(20);
        assertArrayEquals(hobby, downloaded("freebies18.apk"));
    }

    @Test
    public void sendGenericStatWithStoreInstalledOnlyLogs() {
        // Registering the freebies18 store package with the package manager makes the store count
        // as installed.
        PackageInfo storeApp = new PackageInfo();
        storeApp.packageName = "com.appsunderground.game.Android100freebies18";
        storeApp.applicationInfo = new ApplicationInfo();
        storeApp.applicationInfo.packageName = storeApp.packageName;
        shadowOf(launcher.getPackageManager()).installPackage(storeApp);

        android.sendGenericStat("list");
        // null proves that no prompt was shown at all during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(LauncherTest.logged("list"));
    }
}
