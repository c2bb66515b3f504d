/*
 * Bridges calls from the launcher's web page into native Android actions: starting a game, adding
 * a home-screen shortcut, opening a market search, downloading and installing APKs, and reporting
 * stats through NowisStat. Launcher registers the one cached instance with its WebView, so page
 * script drives every public method here. Most paths branch on the "NOWIS_MATURITY" resource value
 * "mature" to choose icons, dialog texts, APK URLs and the package to look for. The download
 * helpers chain in a fixed order: copyAPKFromUrl writes the file into the app's files directory,
 * and installAPK then hands that path to the system installer.
 */
package com.belvaren.game.Android100392ZombieGolfRiotc0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.nowistech.game.NowisAdController.NowisAdView;
import com.nowistech.game.NowisAdController.NowisStat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class JavaScriptInterface {
	Context mContext;
	Activity mActivity;
	
	static JavaScriptInterface _instance;
	/**
	 * Keeps one instance per context, building a new one whenever a different context is passed.
	 * The context must be an Activity because the constructor casts it.
	 */
	public static JavaScriptInterface getInstance(Context c) {
		if (_instance  == null || _instance.mContext != c) {
			_instance  = new JavaScriptInterface(c);
		}
        return _instance;
	}
	
	private JavaScriptInterface(Context c) {
		mContext = c;
		mActivity = (Activity)c;
	}

	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
	
	public void loadGame(String game_id, String gamename, String maturity, String orientation) {
		// These static fields are written before Main starts so that it can read which game,
		// maturity and orientation to run.
		Launcher.runnginGameId = game_id + "_" + gamename;
		Launcher.runnginGameMaturity = maturity;
		// Any maturity other than "mature" (case ignored) leaves repeatPrompt as it was, because
		// nothing here sets it back to false.
		if (maturity != null) {
			if (maturity.compareToIgnoreCase("mature") == 0)
				NowisAdView.repeatPrompt = true;
		}
		if (orientation != null) {
			Launcher.runnginGameOrientation = orientation;
		}
		NowisAdView.resetClickCount();
		NowisStat.getInstance().setMGameId(Launcher.runnginGameId);
		Intent myIntent = new Intent();
		myIntent.putExtra("PLAY_GAME_ID", game_id + "_" + gamename);
		myIntent.setClass(mContext, Main.class);
		// Request code 0 is passed, so the result comes back to the hosting activity's
		// onActivityResult.
		mActivity.startActivityForResult(myIntent, 0);
        Log.d("Nowis", "loadGame");
    }
    
    public void bookmarkGame(String game_id, String game_name, String game_name_full, String copy) {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, game_name_full);
        shortcut.putExtra("duplicate", false);
        // The leading dot makes the class name relative to the package name, pointing the shortcut
        // at the splash activity.
        ComponentName comp = new ComponentName(mActivity.getPackageName(), "."+splash.class.getSimpleName());
        Log.d("Nowis", mActivity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        intent.putExtra("EXTRA_GAME_ID", game_id+"_"+game_name);
        intent.putExtra("EXTRA_GAME_COPY", copy);
        // Launcher reads these three extras when the shortcut is opened: "view" makes it use
        // EXTRA_GAME_ID and parse EXTRA_GAME_COPY as an int.
        intent.putExtra("EXTRA_ACTION", "view");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        String imageUrl = "http://www.appstore.example/resource/" + game_id+"_"+game_name + "/graphics_src/";
        // Copy "0", "1" and "2" select icon.png, icon_2.png and icon_3.png. Any other value leaves
        // the URL ending at the graphics_src/ directory.
        if (copy.compareTo("0")==0)
        	imageUrl += "icon.png";
        else if (copy.compareTo("1")==0)
        	imageUrl += "icon_2.png";
        else if (copy.compareTo("2")==0)
        	imageUrl += "icon_3.png";
        // The icon is fetched over the network on the calling thread. On any failure this is null,
        // and the shortcut is broadcast with a null icon extra.
        Bitmap bmp = loadBitmapFromWeb(imageUrl);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
        mContext.sendBroadcast(shortcut);
        NowisStat.getInstance().sendStat(NowisStat.action_bookmark, game_id+"_"+game_name);
    }

    public void moreGame(String game_id, String game_name, String game_name_full, String copy) {
        // Worked example: for "com.x.game.Foo", index 4 is just past "com." and indexOf(".game")
        // is 5, so substring(4, 5) gives "x". The market is searched for that segment.
        String packageName = getClass().getPackage().getName();
        int ind1 = 4;
        int ind2 = packageName.indexOf(".game");
        packageName = packageName.substring(ind1, ind2);
        Log.d("Nowis", "packageName = " + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://search?q="+packageName));
        mActivity.startActivity(marketIntent);
    }

    public void downloadGame(String game_id, String game_name, String game_name_full, String copy) {
    	Toast.makeText(mActivity, "downloading " + game_name_full + "...", Toast.LENGTH_LONG).show();
		NowisStat.getInstance().getResourceBundle("NOWIS_MATURITY");
		
		// The APK name combines id and name, e.g. id "392" and name "Foo" give
		// "392_Foo_c0_v1.appstore.apk", saved under the same name in the files directory.
		String game_apk = game_id+"_"+game_name+"_c0_v1.appstore.apk";
		String apkUrl = "http://www.appstore.example/apk/"+game_apk;
		// Install is attempted only when the whole download succeeds.
		if (!copyAPKFromUrl(apkUrl, mContext.getFilesDir()+"/"+game_apk))
			return;
		installAPK(mContext.getFilesDir()+"/"+game_apk);
		if (!isAppstoreExist()) {
			installAPK(mContext.getFilesDir()+"/"+game_apk);
		}
	}

    public void sendViewStat(String game_id, String gamename, String action) {
    	if (action != null) {
    		if (action.compareToIgnoreCase("list")==0)
    			NowisStat.getInstance().sendStat(NowisStat.action_list);
    		else if (action.compareToIgnoreCase("view")==0)
    			NowisStat.getInstance().sendStat(NowisStat.action_view, game_id+"_"+gamename);
    	}
    }
    
    public void sendGenericStat(String action) {
    	// Only the "list" action can prompt for the appstore, and only when it is not installed.
    	// The stat itself is sent for every action.
    	if (action.compareToIgnoreCase("list")==0) {
    		if (!isAppstoreExist())
    			showDownloadPrompt();
    	}
    	NowisStat.getInstance().sendStat(action);
    	
    }
    
    private void showDownloadPrompt() {
    	// Both branches show the same kind of dialog and behave alike: accept sends
    	// "install_appstore" and starts the download, decline sends "deny_appstore". Only the icon
    	// and texts differ.
    	String maturity = NowisStat.getInstance().getResourceBundle("NOWIS_MATURITY");
    	if (maturity != null && maturity.compareToIgnoreCase("mature")==0) {
			new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.icon_pornapk)
				.setTitle(R.string.download_hobby18_title)
				.setMessage(R.string.download_hobby18_text)
				.setPositiveButton(R.string.download_hobby18_enter, new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	NowisStat.getInstance().sendStat("install_appstore");
	            	gotoMarketAppstore();
	            }
	        })
	        .setNegativeButton(R.string.download_hobby18_exit, new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	NowisStat.getInstance().sendStat("deny_appstore");
	            }
	        })
	        .show();
    	}
    	else {
    		new AlertDialog.Builder(mContext)
    		.setIcon(R.drawable.icon_freebies18)
    		.setTitle(R.string.download_freebies18_title)
    		.setMessage(R.string.download_freebies18_text)
    		.setPositiveButton(R.string.download_freebies18_enter, new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog, int which)
    			{
    				NowisStat.getInstance().sendStat("install_appstore");
    				gotoMarketAppstore();
    			}
    			})
    			.setNegativeButton(R.string.download_freebies18_exit, new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int which)
    			{
    				NowisStat.getInstance().sendStat("deny_appstore");
    			}
    		})
    		.show();
    	}
    }
    
	private void gotoMarketAppstore() {
		String maturity = NowisStat.getInstance().getResourceBundle("NOWIS_MATURITY");
		if (maturity != null && maturity.compareToIgnoreCase("mature")==0) {
			downloadAppstore();
		}
		else {
			// download and install freebies18 apk...
			downloadAppstore();
		}
	}

	private void downloadAppstore() {
		String maturity = NowisStat.getInstance().getResourceBundle("NOWIS_MATURITY");
		String apkUrl;
		// The APK URL depends on maturity, but both variants are saved to the same local file
		// name.
		if (maturity != null && maturity.compareToIgnoreCase("mature")==0)
			apkUrl = "http://www.appstore.example/apk/500_hobby18_c0_v9.appstore.apk";
		else
			apkUrl = "http://www.appstore.example/apk/100_freebies18arcades_c0_v9.appstore.apk";
		// Runs on a new thread so that the network download stays off the UI thread.
		new Thread() {
			public void run() {
				if (!copyAPKFromUrl(apkUrl, mContext.getFilesDir()+"/freebies18.apk"))
					return;
				installAPK(mContext.getFilesDir()+"/freebies18.apk");
				if (!isAppstoreExist()) {
					installAPK(mContext.getFilesDir()+"/freebies18.apk");
				}
			}
		}.start();
	}
	
	private boolean copyAPKFromUrl(String url, String path) {
		try {
			URL u = new URL(url);
			URLConnection conn = u.openConnection();
			InputStream is = conn.getInputStream();
			FileOutputStream fo = new FileOutputStream(path);
		      // Copies in 1 KB chunks until read returns -1 at end of stream. Each chunk writes
		      // only the n bytes actually read.
		      byte[] buffer = new byte[1024];
		      while (true) {
		    	  int n = is.read(buffer, 0, buffer.length);
		          if (n < 0) {
		        	  break;
		          }
		          fo.write(buffer, 0, n);
		      }
		      is.close();
		      fo.close();
		      // Files in the app's files directory are private by default. Making this one
		      // readable by everyone lets the installer process open it.
		      new File(path).setReadable(true, false); // for the package installer
		      return true;
		} 
		catch (IOException e) {
			e.printStackTrace();
			// Any IO failure is reported as false, which makes callers skip the install.
			return false;
		}
	}

	private boolean installAPK(String filepath) {
		Intent intent = new Intent();   
		intent.setAction(android.content.Intent.ACTION_VIEW);   
		// The APK MIME type makes the system installer handle the intent, so installing still asks
		// the user to confirm.
		intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive"); 
		mContext.startActivity(intent); 
		return true;
	}
	
	private boolean isAppstoreExist() {
		boolean rc = false;
		PackageManager pm = mContext.getPackageManager(); 
		List<ApplicationInfo> listPackageInfo =  pm.getInstalledApplications(PackageManager.GET_META_DATA); 
		String maturity = NowisStat.getInstance().getResourceBundle("NOWIS_MATURITY");
		String appstorePackage;
		// The package to look for follows the same maturity rule as downloadAppstore: the "mature"
		// build or the other one.
		if (maturity != null && maturity.compareToIgnoreCase("mature")==0)
			appstorePackage = "com.appsunderground.game.Android500hobby18";
		else
			appstorePackage = "com.appsunderground.game.Android100freebies18";
		for (int i = 0; i < listPackageInfo.size(); i++) {
            ApplicationInfo applicationInfo = listPackageInfo.get(i);
            if (applicationInfo != null && applicationInfo.packageName != null) {
                // A substring match, so any installed package whose name contains the target also
                // counts as present.
                if (applicationInfo.packageName.contains(appstorePackage)) 
                	rc = true;
            }
        }
		return rc;
	}

    private Bitmap loadBitmapFromWeb(String url) {
            try {
            	// Any exception, including a URL that is not an image, is printed and turns into a
            	// null bitmap.
            	InputStream is = (InputStream) new URL(url).getContent();
        		BitmapDrawable d = new BitmapDrawable(is);
        		is.close();
        		return d.getBitmap();
            } catch (Exception e) {
                    System.out.println("Exc="+e);
                    return null;
            }
    }
}
