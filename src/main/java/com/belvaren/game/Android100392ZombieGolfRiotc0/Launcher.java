/*
 * Hosts the storefront in a full-screen portrait WebView, showing either a game list or a single
 * game's launch page. It decides which game and view to show from NowisStat defaults, replaced by
 * shortcut extras when present, and builds a query string from them. Page script reaches native
 * code through JavaScriptInterface, which is registered as "Android". It also shows a warning for
 * mature content, sends launch and list stats, and starts a background thread that reports "alive"
 * while this activity or Main is in the foreground.
 */
package com.belvaren.game.Android100392ZombieGolfRiotc0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.nowistech.game.NowisAdController.NowisStat;

public class Launcher extends Activity {
    WebView mWebView;
    WebView mAdSenseWebView;
    String game_id;
    String gamename;
    String maturity;
    String orientation;
    public final static String BASE_URL = "http://www.appstore.example";
    public final static String MOBILE_DIR = "mobile";
    
    /**
     * Tracks whether this activity is in the foreground. The onPause and onResume methods flip it,
     * and the keepalive thread reads it.
     */
    public static boolean isRunning = false;
	/**
	 * Written by JavaScriptInterface.loadGame just before Main starts.
	 */
	public static String runnginGameId;
	public static String runnginGameMaturity;
	public static String runnginGameOrientation;
	
	private LinearLayout mLoadingLayout; 
	/**
	 * Interval between keepalive stats, in milliseconds (one minute).
	 */
	private int mKeepAliveTime = 60000;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        isRunning = true;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.launcher);
        NowisStat.getInstance().init(this);
        
        game_id = NowisStat.getInstance().getMGameId();
        String action = "view";
        int game_copy = NowisStat.getInstance().getResourceBundleAsInt("NOWIS_GAME_COPY");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// Extras arrive from the shortcut built by JavaScriptInterface.bookmarkGame. Only
        	// action "view" replaces the stored game id and copy number.
        	action = (String) extras.get("EXTRA_ACTION");
        	if (action != null) {
        		if (action.compareToIgnoreCase("view")==0) {
		            game_id = (String) extras.get("EXTRA_GAME_ID");
		            NowisStat.getInstance().setMGameId(game_id);
		            game_copy = Integer.parseInt( (String) extras.get("EXTRA_GAME_COPY"));
        		}
        	}
        }
        // Sends only the numeric part of the id: "392_Foo" has '_' at 3, so "392" is sent. An id
        // with no underscore falls back to its first three characters.
        int digit_ind = game_id.indexOf('_');
        if (digit_ind == -1) digit_ind = 3;
        String qs = "launcher_game_id=" + game_id.substring(0, digit_ind) + "&copy=" + game_copy +
        			"&maturity=" + NowisStat.getInstance().getResourceBundle("NOWIS_MATURITY") +
        			"&device_id=" + NowisStat.getInstance().getMDeviceId() + 
        			"&region=" + NowisStat.getInstance().getMRegionId();
 
        mWebView = findViewById(R.id.webview);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        
        mWebView.setWebChromeClient(new WebChromeClient() {
 
         public void onProgressChanged(WebView view, int progress) 
         {
         	if (progress >= 100)
     		{ 
         		//Disable loading layout
         		mLoadingLayout = findViewById(R.id.fullscreen_loading_indicator);
     			mLoadingLayout.setVisibility(LinearLayout.GONE);
     			
                view.setVisibility(View.VISIBLE);    			
             }
             
         }
        
         });
        
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The store site and bundled assets stay inside the WebView. Any other URL is
                // opened by an external app. Returning true tells the WebView it was handled
                // either way.
                if (url.startsWith(BASE_URL + "/") || url.startsWith("file:///android_asset/"))
                    view.loadUrl(url);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }
        });
        
        // Ids starting "100_" or "500_" match the appstore APK names used in JavaScriptInterface,
        // so they get the list page instead of a single game's launch page.
        if (action.compareTo("list")==0 || game_id.substring(0,4).compareTo("100_")==0 || game_id.substring(0,4).compareTo("500_")==0) {
            NowisStat.getInstance().sendStat(NowisStat.action_list);
        	mWebView.loadUrl("http://www.appstore.example/mobile/index.php?"+qs);
        }
        else {
        	// With extras, the launch page comes from the server. Without them, a bundled local
        	// page is used.
        	if (extras != null) {
                NowisStat.getInstance().sendStat(NowisStat.action_launch);
        		mWebView.loadUrl("http://www.appstore.example/mobile/launch.php?showScreenShot=0&"+qs);
        	}
        	else {
                NowisStat.getInstance().sendStat(NowisStat.action_launch);
        		mWebView.loadUrl("file:///android_asset/launcher/mobile/launch.html");
        	}
        }
        mWebView.addJavascriptInterface(JavaScriptInterface.getInstance(this), "Android");

     // show warning for adult games
        maturity = NowisStat.getInstance().getResourceBundle("NOWIS_MATURITY");
        // A missing maturity is treated as "all", so only the exact value "mature" (case ignored)
        // triggers the warning.
        if (maturity == null) maturity = "all";
        if (maturity.compareToIgnoreCase("mature") == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.maturity_warning_title)
                    .setMessage(R.string.maturity_warning_text)
                    .setPositiveButton(R.string.maturity_warning_enter, null)
                    .setNegativeButton(R.string.maturity_warning_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	NowisStat.getInstance().sendStat(NowisStat.action_deny_adult);
                            finish();
                        }
                    })
                    .show();
        }

        // keepalive
        new Thread() {
        	public void run() {
                // The static flag in splash keeps a second launch from starting another keepalive
                // loop. The loop itself never ends.
                if (splash.keepAliveRunning == true)
                	return;
                splash.keepAliveRunning = true;
        		while (true) {
        			try {
        				Thread.sleep(mKeepAliveTime);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
        			// A stat is sent only when this activity or Main is in the foreground, so a
        			// backgrounded app stays silent but the thread keeps sleeping.
        			if (isRunning || Main.isRunning) {
        				NowisStat.getInstance().sendStat("alive");
        			}
        		}
        	}
        }.start();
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back navigation is handed to the page's goBack() function. Returning true consumes
        	// the key, so the activity is not finished by Back.
        	mWebView.loadUrl("javascript:goBack()");
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
