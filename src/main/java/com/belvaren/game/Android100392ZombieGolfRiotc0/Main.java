/*
 * Shows one game full screen in a JavaScript-enabled WebView that loads the store's play.php for
 * the PLAY_GAME_ID extra. onCreate takes landscape only when Launcher.runnginGameOrientation
 * equals "landscape" in any case; any other value, null included, gives portrait. isRunning is
 * true from onResume until the next onPause.
 */
package com.belvaren.game.Android100392ZombieGolfRiotc0;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

/** The game screen: shows the game PLAY_GAME_ID from the store in the orientation loadGame asked for. */
public class Main extends Activity {
    public static boolean isRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("landscape".equalsIgnoreCase(Launcher.runnginGameOrientation))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The title and fullscreen requests must come before setContentView, because Android
        // rejects requestWindowFeature once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // A missing extra makes getStringExtra return null, and string concatenation then turns
        // the URL into "...play.php?game_id=null".
        webView.loadUrl(Launcher.BASE_URL + "/" + Launcher.MOBILE_DIR + "/play.php?game_id="
                + getIntent().getStringExtra("PLAY_GAME_ID"));
    }

    @Override
    public void onPause() {
        super.onPause();

        isRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        isRunning = true;
    }
}
