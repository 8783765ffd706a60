/*
 * Wraps an Estimote BeaconManager to range every beacon with one fixed proximity UUID and keep the
 * latest sighting list. Each ranging callback turns the SDK beacons into Model.beacon entries with
 * a computed distance and stores them with a timestamp. It posts a MessageBeaconsRanged on the
 * default EventBus only when the list changed noticeably. Callers run connect() first;
 * startRanging() may come before or after the service is ready, because mShouldRange and mReady
 * together decide who actually starts ranging. Below API 18 every method returns at once and no
 * manager is created.
 */
package com.tallabex.arcangel.apputil;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BeaconScanner {

	private BeaconManager mBeaconManager;
	/**
	 * Region matching the UUID below with any major and minor, used both to start and to stop
	 * ranging.
	 */
	private Region ALL_ESTIMOTE_BEACONS;
	private static final String ESTIMOTE_PROXIMITY_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

	/**
	 * Set once the beacon service reports ready; ranging calls made before that only record intent
	 * in mShouldRange.
	 */
	private boolean mReady = false;

	private long mLastRangeTime = 0;
	/**
	 * Null until the first callback; read by getRangedBeacons and used as the baseline for change
	 * detection.
	 */
	private ArrayList<Model.beacon> mLastRangedBeacons = null;

	private ArcAngel mApp;
	private Context mContext;
	private EventBus mBus = EventBus.getDefault();

	private boolean mShouldRange;

	public BeaconScanner(ArcAngel app, Context context) {
		if (cannotRun()) {return;}
		mApp = app;
		mContext = context;

		mBeaconManager = new BeaconManager(mContext);
		ALL_ESTIMOTE_BEACONS = new Region("regionId", ESTIMOTE_PROXIMITY_UUID, null, null);

		mBeaconManager.setRangingListener(new BeaconManager.RangingListener() {
			@Override
			public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
				ArrayList<Model.beacon> newBeacons = new ArrayList<Model.beacon>();
				for (Beacon b : beacons) {
					Utils.computeAccuracy(b);
					newBeacons.add(new Model.beacon(b.getProximityUUID(), b.getMajor(), b.getMinor(), Utils.computeAccuracy(b)));
				}

				// The list and timestamp are replaced on every callback, but only a change among
				// the first four beacons triggers an event.
				boolean changed = beaconsDifferInOrderByNth(mLastRangedBeacons, newBeacons, 4);
				mLastRangedBeacons = newBeacons;
				mLastRangeTime = System.currentTimeMillis();

				if (changed) {
					Timber.d("beaconChange");
					mBus.post(new MessageBeaconsRanged());
				}
			}
		});
	}

	private boolean cannotRun() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// don't bother.
			return true;
		}
		return false;
	}

	/**
	 * Compares the first nth beacons position by position: a different id, or a distance that
	 * moved by more than half of its previous value, counts as a change. If either list is shorter
	 * than nth, lists of unequal length differ at once and equal-length lists are compared in
	 * full. Example with nth 4: a beacon going from 2.0 to 3.5 gives |(2.0-3.5)/2.0| = 0.75, a
	 * change; 2.0 to 2.8 gives 0.4, no change.
	 */
	private boolean beaconsDifferInOrderByNth(ArrayList<Model.beacon> prev, ArrayList<Model.beacon> curr, int nth) {
		if (prev == null && curr == null) {return false;}
		if (prev == null || curr == null) {return true;}
		if (prev.size() == 0 && curr.size() == 0) {return false;}

		if (prev.size() < nth || curr.size() < nth) {
			// check if differing in number
			if (prev.size() != curr.size()) {
				return true;
			}
			nth = prev.size();
		}

		for (int i = 0; i < nth; i++) {
			Model.beacon b1 = prev.get(i);
			Model.beacon b2 = curr.get(i);
			if (!b1.id.equals(b2.id)) {
				return true;
			}
			double change = Math.abs((b1.distance - b2.distance)/b1.distance);
			if (change > 0.5) {
				return true;
			}
		}
		return false;
	}

	public static class MessageBeaconsRanged {}

	public void connect() {
		if (cannotRun()) {return;}
		mBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {
			@Override
			public void onServiceReady() {
				try {
					mReady = true;
					// Covers the case where startRanging() was called before the service became
					// ready.
					if (mShouldRange) {
						mBeaconManager.startRanging(ALL_ESTIMOTE_BEACONS);
						Timber.d("started ranging");
					}
				}
				catch (RemoteException e) {
					Timber.e("Cannot start ranging " + e.getMessage());
				}
			}
		});
	}

	public void startRanging() {
		if (cannotRun()) {return;}
		// Recorded even when not ready so the connect callback can start ranging later.
		mShouldRange = true;
		try {
			if (mReady) {
				mBeaconManager.startRanging(ALL_ESTIMOTE_BEACONS);
				Timber.d("started ranging");
			}
		}
		catch (RemoteException e) {
			Timber.d("Cannot start ranging", e);
		}
	}

	public void stopRanging() {
		if (cannotRun()) {return;}
		mShouldRange = false;
		if (!mReady) {return;}
		try {
			mBeaconManager.stopRanging(ALL_ESTIMOTE_BEACONS);
			Timber.d("stopped ranging");
		}
		catch (RemoteException e) {
			Timber.e("couldn't stop ranging: " + e.getMessage());
		}
	}

	public ArrayList<Model.beacon> getRangedBeacons() {
		if (cannotRun()) {return null;}
		// Also returns null before any ranging has happened, since mLastRangeTime starts at zero.
		if (mLastRangeTime < System.currentTimeMillis()-60000) {
			// ranged beacons over 1 minute old, return null.
			return null;
		}
		return mLastRangedBeacons;
	}

	public void disconnect() {
		if (cannotRun()) {return;}
		mBeaconManager.disconnect();
	}
}
