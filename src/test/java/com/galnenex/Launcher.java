/*
 * Launches whichever activity the manifest marks as the launcher, on a Robolectric phone with
 * connected Wi-Fi and a line number. It then prints the WebView's last URL, the latest alert
 * dialog's title and message, and the latest toast. It asserts nothing, so it fails only if
 * startup throws.
 */
package com.galnenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The app's start: does the launcher's part on a Robolectric phone and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");

		// Resolving through the package manager finds the launcher activity from the manifest
		// instead of naming a class; setPackage limits the lookup to this app.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
		launch.setClassName(info.packageName, info.name);
		// The resolved name is loaded by reflection and must be an Activity subclass; setup runs
		// create, start and resume.
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();

		WebView web = activity.findViewById(R.id.smartWebView);
		// Each print is skipped when its value is null, so only what the screen actually shows
		// appears.
		if (shadowOf(web).getLastLoadedUrl() != null) {
			System.out.println("WebView: " + shadowOf(web).getLastLoadedUrl());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
