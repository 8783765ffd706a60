/*
 * Starts ServiceLocation on every broadcast this receiver gets; its log line names boot and
 * package replacement as the expected ones.
 */
package com.tallabex.arcangel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class ReceiverBoot extends BroadcastReceiver {
		
	@Override
	public void onReceive(Context context, Intent intent) {
		Timber.i("RECEIVED BOOT BROADCAST or PACKAGE REPLACED BROADCAST");

		// Start the main service.
		Intent startServiceIntent = new Intent(context, ServiceLocation.class);
		context.startService(startServiceIntent);
	}
}
