/*
 * Runs as a sticky background service that follows the device's position through the fused
 * location provider and drives server syncs from each fix. On creation it registers on the event
 * bus and on the application object, prepares a preferences editor and a beacon scanner, and
 * restores the last stored fix. onStartCommand starts tracking once, which connects the API
 * client, and onConnected then picks an update tier. Each fix is stored, uploaded with ranged
 * beacons, posted as a sticky event and followed by throttled checks. Bus events about visibility,
 * incidents, push messages, server replies and beacon ranging re-pick the tier or trigger saves
 * and checks.
 */
package com.tallabex.arcangel;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.tallabex.arcangel.apputil.BeaconScanner;
import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import timber.log.Timber;

public class ServiceLocation extends Service implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

  /**
   * Preference key under which saveUserLocation stores the last fix as JSON and loadUserLocation
   * reads it back.
   */
  private static final String KEY_LOCATION_V1 = "lastUserLocation";// PREFS
  private static boolean mAppOpen = false;

  // different service intervals
  private static final long SERVICE_LONG_INTERVAL_SHORTEST = 300000; // 5 minutes.
  private static final long SERVICE_LONG_INTERVAL = 600000;//10 minutes.
  private static final long SERVICE_MEDIUM_INTERVAL = 60000;// 1 minutes
  private static final long SERVICE_MEDIUM_INTERVAL_SHORTEST = 30000;// 30 seconds.
  /**
   * Short tier in milliseconds: an update every 5 s and at most one every 4 s, used while the app
   * is visible or an incident is active.
   */
  private static final long SERVICE_SHORT_INTERVAL_SHORTEST = 4000;
  private static final long SERVICE_SHORT_INTERVAL = 5000;
  
  /**
   * 24 hours in milliseconds; a profile or purchases timestamp older than this triggers the
   * purchases and minimum-version refresh in performChecks.
   */
  private static final long CHECK_DURATION = 86400000;

  private ArcAngel mApp;
  private SharedPreferences.Editor mEditor;
  private EventBus mBus = EventBus.getDefault();
  private GoogleApiClient mGoogleApiClient;
  private LocationRequest mLocationRequest;
  private BeaconScanner mBeaconScanner;

  /**
   * Guards onStartCommand so that repeated start intents call startTracking only once per service
   * instance.
   */
  private boolean currentlyProcessingLocation = false;
  private Location mCurrentLocation = null;
  /**
   * Time of the last purchases and minimum-version refresh; while data is stale, this limits that
   * refresh to once per 30 s.
   */
  private long mLastCheckAt = 0L;
  private long lastIncidentCheck = 0L;
  /**
   * Set by a push message so that the next performChecks bypasses every throttle; performChecks
   * clears it after the purchases check.
   */
  private boolean mForceChecks = false;
  private long lastNewsCheck = 0L;
  private long lastProfileAndAboutCheck = 0L;
  /**
   * Time of the last calendar sync, which runs at most every 10 s for pro users.
   */
  private long mLastCalendarCheck = 0L;

  @Override
  public void onCreate() {
    super.onCreate();
    // The cast requires the application class to be ArcAngel.
    mApp = (ArcAngel) getApplication();
    mGoogleApiClient = new GoogleApiClient.Builder(this)
    .addApi(LocationServices.API)
    .addConnectionCallbacks(this)
    .addOnConnectionFailedListener(this)
    .build();

    // registerSticky at once delivers sticky events that were posted earlier, such as a pending
    // push message, to the matching handlers below.
    mBus.registerSticky(this);
    // Publishes this instance on the application object so that other components can reach it, for
    // example to call getCurrentLocation.
    mApp.mServiceLocation = this;

    // A single editor is reused by every save in saveUserLocation.
    mEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

    mBeaconScanner = new BeaconScanner(mApp,this);

    // A restored fix lets the first performChecks run the incident check before a new fix arrives.
    loadUserLocation();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Timber.d("LocationService onStartCommand");

    // An empty token means no signed-in user, so the loading activity is launched;
    // FLAG_ACTIVITY_NEW_TASK is required when a service starts an activity. Tracking still starts
    // in both cases.
    if (!mApp.mState.getAuthenticationToken().equals("")) {
      Timber.d("LocationService onStartCommand: found a ParseUser");
    } else {
      Timber.d("LocationService onStartCommand could not find a ParseUser, heading to dispatch");
      getApplicationContext().startActivity(new Intent(this.getApplicationContext(), ActivityLoading.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    Crashlytics.setString("user", mApp.mProfileManager.getGoogleAccountName());
    if (!currentlyProcessingLocation) {
      currentlyProcessingLocation = true;
      startTracking();
    }
    // START_STICKY asks the system to recreate the service after it is killed, passing a null
    // intent.
    return START_STICKY;
  }

  private void startTracking() {
    Timber.d("startTracking");
    // The beacon scanner connects here, but ranging only starts in setLocationRequest once the
    // server reports nearby beacons.
    mBeaconScanner.connect();

    // The fused provider needs Play services, so without them the service stops itself.
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
      Timber.d("new locationClient");
      if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()) {
        mGoogleApiClient.connect();
      }
    } else {
      Timber.e("unable to connect to google play services.");
      this.stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    Timber.e("DESTROYING ARCANGEL SERVICE!!!");

    // Unregistering first means no further bus event reaches this instance while location updates
    // and ranging shut down.
    mBus.unregister(this);
    stopLocationUpdates();
    mBeaconScanner.stopRanging();
    mBeaconScanner.disconnect();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public Location getCurrentLocation() {
    return mCurrentLocation;
  }

  @Override
  public void onLocationChanged(Location location) {
    if (!mApp.mState.getAuthenticationToken().equals("")) {
    } else {
      Timber.d("LocationService onStartCommand could not find a ParseUser, heading to dispatch");
      getApplicationContext().startActivity(new Intent(this.getApplicationContext(), ActivityLoading.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    if (location != null) {
      Timber.i("position update: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: " + location.getAccuracy());
      // Clearing the extras keeps the Bundle out of the object that saveUserLocation serializes
      // with Gson.
      location.setExtras(null);
      mCurrentLocation = location;
      saveUserLocation();
      // Because the post is sticky, a subscriber that registers later at once receives the latest
      // fix.
      mBus.postSticky(mCurrentLocation);
    }
    // The checks run even when the update carries no location.
    performChecks();
  }

  private void performChecks() {
    // If either the lockout check or the upgrade check returns true, the service stops.
    if (mApp.forceLockoutCheck(this) || mApp.forceUpgradeCheck(this)) {
      this.stopSelf();
    }

    // Throttles: incidents every 5 s, news every 30 min, profile and about every 24 h
    // (24*60*60*1000 = 86,400,000 ms, which fits in int). mForceChecks bypasses all three.
    // The incident check needs a fix, so it waits for the first one.
    if (mCurrentLocation != null && ((System.currentTimeMillis() - 5000) > lastIncidentCheck || mForceChecks == true)) {
      lastIncidentCheck = System.currentTimeMillis();
      mApp.mApiClient.getIncidentsSafezones(mCurrentLocation,mBeaconScanner.getRangedBeacons());
    }

    // 30*60*1000 = 1,800,000 ms, so the news refresh runs at most every 30 minutes unless forced.
    if (System.currentTimeMillis() - (30 * 60 * 1000) > lastNewsCheck || mForceChecks == true) {
      lastNewsCheck = System.currentTimeMillis();
      mApp.mNewsfeedManager.refreshNewsfeed();
    }
    if (System.currentTimeMillis() - (24 * 60 * 60 * 1000) > lastProfileAndAboutCheck || mForceChecks == true) {
      lastProfileAndAboutCheck = System.currentTimeMillis();
      mApp.mProfileManager.fetchProfile();
      mApp.mAboutManager.update();

    } else if (mApp.appIsVisible() && System.currentTimeMillis() - (20000) > lastProfileAndAboutCheck) {
      // check for about update every 20 seconds if the app is open
      lastProfileAndAboutCheck = System.currentTimeMillis();
      mApp.mProfileManager.fetchProfile();
      mApp.mAboutManager.update();
    }
    // Example: a profile fetched 25 h ago gives profileDuration = 90,000,000 > 86,400,000, so the
    // refresh below runs. A stored time of 0 also counts as stale.
    long profileTime = mApp.mState.getProfileFetchTime();
    long inventoryTime = mApp.mState.getPurchasesSaveTime();
    long currentTime = System.currentTimeMillis();
    long profileDuration = (currentTime - profileTime);
    long inventoryDuration = (currentTime - inventoryTime);


    if (profileDuration > CHECK_DURATION || inventoryDuration > CHECK_DURATION) {
      // SERVICE_MEDIUM_INTERVAL / 2 = 30,000 ms, so while either timestamp stays stale the refresh
      // repeats at most every 30 s.
      if ((currentTime - mLastCheckAt) > (SERVICE_MEDIUM_INTERVAL / 2)) {
        mLastCheckAt = currentTime;
        mApp.mInventoryManager.queryPurchasesAndInventory();
        mApp.mApiClient.updateMinVersion();
      }
    }
    // The flag is cleared here, so it forces only the three throttled checks and the purchases
    // check above.
    mForceChecks = false;

    if (mApp.mCalendarManager.inActiveEvent()) {
      mApp.mCalendarManager.processNotifications();
    }

    // Only pro users sync calendar events, and at most once every 10,000 ms.
    if (mApp.mProfileManager.getProUserStatus()) {
      if (System.currentTimeMillis() > (mLastCalendarCheck + 10000) ) {
        mLastCalendarCheck = System.currentTimeMillis();
        mApp.mCalendarManager.setDeviceEvents();
        mApp.mCalendarManager.initiateFutureProtectedEventUpdate();
        mApp.mCalendarManager.initiateActiveEventUpdate();
      }
    }
  }

  private void stopLocationUpdates() {
    // Removing updates needs a connected client; otherwise the service only logs.
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      Timber.d("disconnecting");
      LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
      mGoogleApiClient.disconnect();
    } else {
      Timber.e("cannot disconnect/remove");
    }
  }


  /**
   * setLocationRequest does nothing until this is true, so bus events that arrive before the
   * connection are ignored.
   */
  private boolean mLocationServiceConnected = false;
  @Override
  public void onConnected(Bundle bundle) {
    mLocationServiceConnected = true;
    Timber.d("onConnected");
    setLocationRequest();
  }

  PendingResult<Status> mLocationRequestOutstanding = null;
  /**
   * Holds the tier last registered: 0 short, 1 medium, 2 long. Starting at -1 makes the first call
   * always register.
   */
  int mLastLocationUpdateSetting = -1;
  void setLocationRequest() {
    if (mLocationServiceConnected) {
      long minTime = 0L;
      long interval = 0L;
      int desiredAccuracy = 0;
      int thisLocationUpdateSetting = 0;
      LocationRequest aLocationRequest = LocationRequest.create();

      // mNearBeacons comes from the server's save response, so ranging follows that reply.
      if (mNearBeacons) {
        Timber.d("beacon starting ranging");
        mBeaconScanner.startRanging();
      } else {
        Timber.d("beacon stopping ranging");
        mBeaconScanner.stopRanging();
      }

      // The tiers are tested in priority order. Example: the app is hidden with no active
      // incident, and the server reports a nearby incident, so tier 1 applies: a 60 s interval, a
      // 30 s fastest interval and balanced-power accuracy.
      if (mApp.appIsVisible() || mApp.mIncidentManager.inActiveIncident()) {
        Timber.d("setting location update frequency to SHORT");
        minTime = SERVICE_SHORT_INTERVAL_SHORTEST;
        interval = SERVICE_SHORT_INTERVAL;
        desiredAccuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
        thisLocationUpdateSetting = 0;
      } else if (mNearIncident || mApp.mCalendarManager.inActiveEvent()) {
        Timber.d("setting location update frequency to MEDIUM");
        minTime = SERVICE_MEDIUM_INTERVAL_SHORTEST;
        interval = SERVICE_MEDIUM_INTERVAL;
        desiredAccuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        thisLocationUpdateSetting = 1;
      } else  {
        Timber.d("setting location update frequency to LONG");
        minTime = SERVICE_LONG_INTERVAL_SHORTEST;
        interval = SERVICE_LONG_INTERVAL;
        desiredAccuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        thisLocationUpdateSetting = 2;
      }

      // Requests are registered only when the tier changes, so repeated events that land on the
      // same tier make no new request.
      if (mLastLocationUpdateSetting != thisLocationUpdateSetting) {
        if (mLocationRequestOutstanding != null) {
          LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
          LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        aLocationRequest.setInterval(interval);
        aLocationRequest.setFastestInterval(minTime);
        aLocationRequest.setPriority(desiredAccuracy);

        mLocationRequest = aLocationRequest;
        mLastLocationUpdateSetting = thisLocationUpdateSetting;
        // A new request for the same listener replaces its earlier request in the fused location
        // API.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
      }
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {
    // A suspension is only logged; the connected flag and the chosen tier are kept.
    Timber.w("onConnectionSuspended: " + cause);
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

    Timber.e("onConnectionFailed");
    this.stopSelf();
  }

  /**
   * Converts a fix to the API shape. Coordinates become decimal strings through concatenation, for
   * example 40.5 gives "40.5". mgrs stays empty, and isMocked is set only on API 18 and above,
   * where isFromMockProvider exists.
   */
  public Model.Parts.Location androidLocationToApi(Location aLoc) {
    Model.Parts.Location apiLoc = new Model.Parts.Location();

    apiLoc.lat = "" + aLoc.getLatitude();
    apiLoc.lon = "" + aLoc.getLongitude();
    apiLoc.mgrs = "";
    apiLoc.accuracy = aLoc.getAccuracy();
    apiLoc.provider = aLoc.getProvider();
    apiLoc.speed = aLoc.getSpeed();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      apiLoc.isMocked = aLoc.isFromMockProvider();
    }

    return apiLoc;
  }

  /**
   * Builds the upload payload. The status and the beacon list are passed through unchanged, and
   * installationId comes from the stored device id.
   */
  public Model.UserLocationAndStatusUpdate androidLocationToArcAngelUpdate(Location aLoc, String status, ArrayList<Model.beacon> beacons) {
    Model.UserLocationAndStatusUpdate apiLoc = new Model.UserLocationAndStatusUpdate();

    apiLoc.latitude = aLoc.getLatitude();
    apiLoc.longitude = aLoc.getLongitude();
    apiLoc.accuracy = aLoc.getAccuracy();
    apiLoc.installationId = mApp.mState.getDeviceId();
    apiLoc.status = status;
    apiLoc.fixTime = aLoc.getTime();
    apiLoc.altitude = aLoc.getAltitude();
    apiLoc.bearing = aLoc.getBearing();
    apiLoc.speed = aLoc.getSpeed();
    apiLoc.beacons = beacons;

    return apiLoc;
  }

  /**
   * A null provider gives an empty provider name. Time, altitude and bearing are not carried over,
   * so they keep Location's defaults. A lat or lon that is not numeric makes parseDouble throw
   * NumberFormatException.
   */
  public Location apiLocationToAndroidLocation(Model.Parts.Location apiLoc) {
    Location rtn = null;
    if (apiLoc.provider != null) {
      rtn = new Location(apiLoc.provider);
    } else {
      rtn = new Location("");
    }

    rtn.setLatitude(Double.parseDouble(apiLoc.lat));
    rtn.setLongitude(Double.parseDouble(apiLoc.lon));
    rtn.setAccuracy(apiLoc.accuracy);
    if (apiLoc.provider != null) {
      rtn.setProvider(apiLoc.provider);
    }
    rtn.setSpeed(apiLoc.speed);

    return rtn;
  }

  private long mLastLocationSaveTime = 0;
  /**
   * Saves and uploads at most once per 4.5 s. Example: fixes 5 s apart all pass, but a
   * beacon-ranged save 1 s after a fix is skipped.
   */
  public void saveUserLocation() {
    if (mCurrentLocation != null) {
      if (mLastLocationSaveTime < (System.currentTimeMillis() - 4500)) {
        mLastLocationSaveTime = System.currentTimeMillis();
        String locationString = mApp.mGson.toJson(mCurrentLocation);
        mEditor.putString(KEY_LOCATION_V1, locationString).commit();
        mEditor.commit();
        mEditor.apply();
        if (mCurrentLocation != null) {
          // The server's reply comes back as MessageApiSaveLocationAndStatus, which the handler
          // below uses to update the near-incident and near-beacon flags.
          mApp.mApiClient.saveLocationAndStatus(androidLocationToArcAngelUpdate(mCurrentLocation, mApp.mState.getUserStatus(),mBeaconScanner.getRangedBeacons()));
        }
      }
    }
  }

  public void loadUserLocation() {
    // An empty default marks that no fix has been stored.
    String locationString = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_LOCATION_V1, "");
    if (!locationString.equals("")) {
      mCurrentLocation = mApp.mGson.fromJson(locationString, Location.class);
      Timber.i("LOCATION LOAD OBJECT: " + mApp.mGson.toJson(locationString));
    } else {
      Timber.i("NO LOCATION LOADED");
    }
  }

  ///////////////////////////////////////////////////////////////////
  //////////////// BUS METHODS //////////////////////////////////////

  public void onEventMainThread(ActivityMain.MessageAppVisibilityChange visChange) {
    // Visibility decides the short tier, so any change re-picks the update rate.
    Timber.d("visibility change");
    setLocationRequest();
  }

  public void onEventMainThread(IncidentManager.MessageIncidentChange incidentMessage) {
    // Whether an incident is active also decides the short tier, so an incident change re-picks
    // the rate.
    Timber.d("incident change");
    setLocationRequest();
  }
  
  public void onEventMainThread(ReceiverGcm.MessageGcm message) {

    // mHandled stops a sticky message from being processed twice when sticky registration delivers
    // it again.
    if (!message.mHandled) {
      // The message is removed and later reposted with mHandled set, so later subscribers still
      // receive it but this service skips it.
      mBus.removeStickyEvent(message);
      Timber.i("service received an intent!!!");

      mForceChecks = true;
      setLocationRequest();
      performChecks();

      message.mHandled = true;
      Bundle extras = message.mIntent.getExtras();
      // The message type is read from the push intent and only decides which log line is written.
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
      String messageType = gcm.getMessageType(message.mIntent);

      if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
          Timber.e("failed gcm push notification" + extras.toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
          Timber.i("MESSAGE_TYPE_DELETED " + extras.toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
          Timber.d("GCM MESSAGE CONTENTS: " + extras.toString());
        }
      }
      mBus.postSticky(message);
    }
  }

  /**
   * Both flags start false, which means the long tier and no beacon ranging until the server
   * reports otherwise.
   */
  private boolean mNearIncident = false;
  private boolean mNearBeacons = false;
  public void onEventMainThread(Client.MessageApiSaveLocationAndStatus msg) {
    // A failed call or an empty reply leaves both flags and the tier unchanged.
    if (msg.mSuccess && msg.mLocStatResp!= null) {
      if (mNearIncident != msg.mLocStatResp.nearIncident) {
        mNearIncident = msg.mLocStatResp.nearIncident;
        setLocationRequest();
      }

      if (mNearBeacons != msg.mLocStatResp.nearBeacons) {
        mNearBeacons = msg.mLocStatResp.nearBeacons;
        setLocationRequest();
      }
    }
  }

  // saves the location again so the newly ranged beacons are sent along
  public void onEventMainThread(BeaconScanner.MessageBeaconsRanged msg) {
    // This save is still subject to the 4.5 s limit in saveUserLocation.
    saveUserLocation();
  }

}
