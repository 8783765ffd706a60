/*
 * Builds an Installation description of this install from the app object: package name and version
 * code, device model and Android SDK level, an optional push token and whether an NFC adapter
 * exists.
 */
package com.tallabex.arcangel.apputil;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.arcangelapi.Model;

import java.util.Date;

import timber.log.Timber;

public class InstallationBuilder {

	public static Model.Parts.Installation build(ArcAngel app) {

		Model.Parts.Installation out = new Model.Parts.Installation();

		// SET PERMISSIONS
		out.gps = true; // how to check?
		out.nfc = true;

		// SET BUILD
		out.build.buildAt = new Date(2131099784L).getTime();
		try {
			// Stores the package's versionCode as a string; if the lookup fails, the error is
			// logged and version keeps whatever the Installation object started with.
			out.build.version = Integer.toString(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			Timber.e(e.toString());
		}
		out.build.packageName = app.getPackageName();

		// device attributes
		out.attributes.deviceModel = Build.MODEL;
		out.attributes.deviceName = "";
		out.attributes.systemName = "Android";
		out.attributes.systemVersion = "" + Build.VERSION.SDK_INT;

		// gps permission
		out.gps = true;

		// push token
		if (!app.mState.getGcmToken().equals("")) {
			// Token and system are set only when the stored GCM token is non-empty; getGcmToken()
			// must not return null here, since equals is called on it.
			out.pushToken = app.mState.getGcmToken();
			out.system = "android";
		}

		// nfc available
		out.nfc = false;
		// Overrides the earlier nfc = true: nfc ends up true only when the NFC manager reports a
		// default adapter.
		NfcManager manager = (NfcManager) app.getSystemService(Context.NFC_SERVICE);
		NfcAdapter nfcAdapter = manager.getDefaultAdapter();
		if (nfcAdapter != null) {
			out.nfc = true;
		}

		return (out);
	}
}
