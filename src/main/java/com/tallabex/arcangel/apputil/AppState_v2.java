/*
 * Gson serializes every field except the transient context, editor and Gson. So an instance
 * rebuilt from JSON must get reinit with the application object before any save or
 * context-dependent getter runs. init is the first-run path: it sets the save key and a default
 * location, calls reinit, then writes once. Most setters persist right away. setUserStatus,
 * setGooglePlayServicesVerified and calendarPreviouslyViewed(boolean) change only memory, so their
 * values are written with whatever setter saves next.
 */
package com.tallabex.arcangel.apputil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.R;
import com.tallabex.arcangel.arcangelapi.Model;
import com.tallabex.arcangel.util.billing.Inventory;

import java.util.HashMap;

import timber.log.Timber;

// Persistent app state. The whole object is serialized with Gson and stored
// in the default SharedPreferences under the save key on every save().

public class AppState_v2 {

    /**
     * Transient fields are not written to JSON and are null after deserialization until reinit
     * restores them.
     */
    transient private Context mContext;
    transient private SharedPreferences.Editor mEditor;
    /**
     * The preference key the JSON is written under; init sets it, and it is serialized along with
     * the rest of the state.
     */
    private String mSaveKey = "";

    // account / app life cycle ////
    private String mAuthenticationToken = "";

    /**
     * setUserStatus only accepts the strings "unknown", "unsafe" and "safe".
     */
    private String mUserStatus = "unknown";

    /**
     * Milliseconds since the epoch of the last accepted status change; 0 means none yet.
     */
    private long mUserStatusUpdateTime = 0;

    private boolean mGooglePlayServicesVerified = false;

    // api ////
    private String mServerUrl = "prod-api.example";

    // profile ////
    private Model.Profile mProfile = new Model.Profile();

    // walkthrough ////
    private boolean mWalkthroughCompletedStatus = false;

    // purchases ////

    private boolean mPurcasesViewedStatus = false;

    private boolean mProfileViewedStatus = false;

    private Inventory mPurchases = new Inventory();

    /**
     * -1 until the first setPurchases call; after that, every call refreshes it, whether or not
     * the purchases changed.
     */
    private long mPurchasesSaveTime = -1;

    /**
     * -1 until setPurchasesUploadTime is first called.
     */
    private long mPurchasesUploadTime = -1;

    /**
     * -1 until setProfileFetchTime is first called.
     */
    private long mProfileFetchTime = -1;

    private boolean mTestPurchaseStatus = false;

    private Model.About mAbout = new Model.About();

    // location ////
    private Location mCurrentLocation;

    // google ////
    private String gcmToken = "";

    private String gcmTokenAppBuildTime = "";

    private String mDeviceId = "";

    // user interface ////
    private boolean mNotificationVisible = false;

    private boolean mUserLearnedDrawer = false;

    // calendar ////
    private boolean mCalendarPreviouslyViewed = false;

    // transient so it is not serialized along with the state
    transient private Gson mGson;

    /**
     * Only stores Gson; mEditor stays null until init or reinit runs, and save needs both.
     */
    public AppState_v2(Gson gson) {
        mGson = gson;
    }

    public void init(String saveKey, Context context) {

        mSaveKey = saveKey;

        // A Location with an empty provider at 0,0 gives getCurrentLocation a non-null value
        // before any real fix is set.
        mCurrentLocation = new Location("");
        mCurrentLocation.setLongitude(0l);
        mCurrentLocation.setLatitude(0l);

        // reinit must come before save, because save writes through the editor that reinit
        // creates.
        reinit(context);

        save();
    }

    public void reinit(Context context) {

        mContext = context;
        mEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // NOTE: here we retrieve our app and hold a reference to its Gson object, so if
        // upon depersisting a new app state from a kill, bootup, etc. we can still serialize this object into
        // our preferences
        mGson = ((ArcAngel)context).mGson;
    }

    private void save() {

        if (mGson == null) {
            Timber.e("######################wtf");
        }

        // Writes the whole object, including caches such as the telephony flags and the
        // organization maps.
        String stateString = mGson.toJson(this);

        mEditor.putString(mSaveKey, stateString).commit();
        mEditor.commit();
        mEditor.apply();
    }

    //// setters and getters ////

    // account / app lifecycle ////
    public void setAuthenticationToken(String token) {

        mAuthenticationToken = token;
        save();
    }

    public String getAuthenticationToken() {
        return mAuthenticationToken;
    }

    public void setCurrentLocation(Location location) {

        // drop extras before persisting
        location.setExtras(null);
        // The caller's own Location object is stored, and its extras are cleared in place.
        mCurrentLocation = location;
        save();
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    public void setUserStatus(String status){

        // NOTE: we need less fragile status in our API models
        if (status.equals("unknown") || status.equals("unsafe") || status.equals("safe")) {
            // Other strings are ignored silently, and neither branch saves.
            mUserStatus = status;
            mUserStatusUpdateTime = System.currentTimeMillis();
        }

    }

    public String getUserStatus(){

        return mUserStatus;

    }

    public long getuserStatusUpdateTime() {
        return mUserStatusUpdateTime;
    }

    public void setGooglePlayServicesVerified(boolean status) {
        mGooglePlayServicesVerified = status;
    }

    public boolean getGooglePlayServicesVerified() {
        return mGooglePlayServicesVerified;
    }

    // NOTE: just a wrapper
    public void setServerUrl(String url) {

        mServerUrl = url;
        save();
    }

    // NOTE: just a wrapper
    public String getServerUrl() {

        return mServerUrl;
    }

    public void setProfile(Model.Profile profile) {

        mProfile = profile;
        save();

    }

    public Model.Profile getProfile() {
        return mProfile;
    }

    // walkthrough ////
    public void setWalkthroughCompletedStatus(boolean status) {
        mWalkthroughCompletedStatus = status;
        save();
    }

    public boolean getWalkthroughCompletedStatus() {
        return mWalkthroughCompletedStatus;
    }

    // purchases ////

    public void setPurchasesViewedStatus(boolean status) {

        // Writes only when the value actually changes, so repeated calls with the same flag cost
        // nothing.
        boolean old = mPurcasesViewedStatus;
        mPurcasesViewedStatus = status;

        if (old != status) {
            save();
        }
    }

    public boolean getPurchaseViewedStatus() {
        return mPurcasesViewedStatus;
    }

    public void setProfileViewedStatus(boolean status) {

        boolean old = mProfileViewedStatus;
        mProfileViewedStatus = status;

        if (old != status) {
            save();
        }
    }

    public boolean getProfileViewedStatus() {
        return mProfileViewedStatus;
    }

    public boolean setPurchases(Inventory update) {

        boolean changed;

        // Replaces and saves only when purchasesEqual says the inventories differ, and returns
        // true then. An identical inventory keeps the old object and returns false.
        if (!mPurchases.purchasesEqual(update)) {
            mPurchases = update;
            save();
            mPurchasesSaveTime = System.currentTimeMillis();
            changed = true;
        }
        else {
            mPurchasesSaveTime = System.currentTimeMillis();
            changed = false;
        }

        return changed;
    }

    public Inventory getPurchases() {
        return mPurchases;
    }

    public long getPurchasesSaveTime() {
        return mPurchasesSaveTime;
    }

    public void setPurchasesUploadTime() {

        mPurchasesUploadTime = System.currentTimeMillis();
        save();
    }

    public long getPurchasesUploadTime() {
        return mPurchasesUploadTime;
    }

    public void setProfileFetchTime() {

        mProfileFetchTime = System.currentTimeMillis();
        save();
    }

    public long getProfileFetchTime() {
        return mProfileFetchTime;
    }

    public void setTestPurchaseStatus(boolean status) {

        mTestPurchaseStatus = status;
        save();
    }

    public boolean getTestPurchaseStatus() {
        return mTestPurchaseStatus;
    }

    public void setAbout(Model.About about) {
        mAbout = about;
        save();
    }

    public Model.About getAbout() {
        return mAbout;
    }

    // google ////
    public void setGcmToken(String token) {

        // Stores the build stamp alongside the token so getGcmToken can tell when the app has been
        // rebuilt.
        gcmTokenAppBuildTime = mContext.getString(R.string.build_datetime);
        gcmToken = token;

        save();
    }

    public String getGcmToken() {

        // If the built app time (set on string resource on build) has been changed
        // we throw out the saved gcm token so it gets re-registered
        String currentBuildTime = mContext.getString(R.string.build_datetime);
        // Worked example: a token saved under build stamp A reads back as "" once the app runs
        // build B, until setGcmToken stores a new one.
        if(!currentBuildTime.equals(gcmTokenAppBuildTime)) {
            return "";
        }
        else {
            return gcmToken;
        }
    }

    // profile and app init
    private String mLastProfileURLDownloaded;
    public String getLastProfileURLDownloaded() {
        return mLastProfileURLDownloaded;
    }
    public void setLastProfileURLDownloaded(String url) {

        mLastProfileURLDownloaded = url;
        save();
    }

    // device id
    public void setDeviceId(boolean force) {

        // Assigns an id when none exists or when force is true. The id is ANDROID_ID followed by
        // the current milliseconds, so each forced call produces a new value.
        boolean actuallySet = false;
        if (mDeviceId.equals(""))
            actuallySet = true;
        if (force)
            actuallySet = true;
        if (actuallySet) {
            mDeviceId =  Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID) + System.currentTimeMillis();
            save();
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    // user interface ////
    public void setNotificationVisible(boolean status) {
        mNotificationVisible = status;
        save();
    }

    public boolean getNotificationVisible() {
        return mNotificationVisible;
    }

    public boolean getUserLearnedDrawer() {
        return mUserLearnedDrawer;
    }

    public void setUserLearnedDrawer(boolean status) {
        mUserLearnedDrawer = status;
        save();
    }

    private boolean mHasTelephony = false;
    private boolean mHasTelephonyInitialized = false;

    public boolean hasTelephony() {
        // The PackageManager is queried once. Both flags are non-transient, so a deserialized
        // instance reuses the stored answer.
        if (!mHasTelephonyInitialized) {

            mHasTelephonyInitialized = true;

            mHasTelephony = mContext.getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }

        return mHasTelephony;
    }

    // organizations
    private HashMap<String, String> mOrganizationsByName = new HashMap<String, String>();
    private HashMap<String, String> mOrganizationsById = new HashMap<String, String>();
    /**
     * Returns the live map; changes made through it are persisted only when some setter next calls
     * save.
     */
    public HashMap<String, String> loadOrganizationsByName() {
        return mOrganizationsByName;
    }
    public void saveOrganizationsByName(HashMap<String, String> orgsByName) {

        mOrganizationsByName = orgsByName;

        // NOTE: is this the best place for this?
        save();
    }

    public HashMap<String, String> loadOrganizationsById() {
        return mOrganizationsById;
    }
    public void saveOrganizationsById(HashMap<String, String> orgsById) {

        mOrganizationsById = orgsById;
        save();
    }

    public boolean calendarPreviouslyViewed() {
        return mCalendarPreviouslyViewed;
    }

    /**
     * Setter overload of the getter above; it does not save.
     */
    public void calendarPreviouslyViewed(boolean viewed) {
        mCalendarPreviouslyViewed = viewed;
    }

    // contacts ////
    private String mSupportNumber = "+15555550100";

    public String getSupportNumber() {
        return mSupportNumber;
    }

    public void setSupportNumber(String number) {

        mSupportNumber = number;
        save();
    }
}
