package com.tallabex.arcangel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.tallabex.arcangel.apputil.AboutManager;
import com.tallabex.arcangel.apputil.AppState_v2;
import com.tallabex.arcangel.apputil.ArcAngelAccount;
import com.tallabex.arcangel.apputil.ArcAngelAsyncHttpRequestor;
import com.tallabex.arcangel.apputil.CalendarManager;
import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.apputil.InstallationBuilder;
import com.tallabex.arcangel.apputil.InventoryManager;
import com.tallabex.arcangel.apputil.NewsfeedManager;
import com.tallabex.arcangel.apputil.OrganizationManager;
import com.tallabex.arcangel.apputil.ProfileManager;
import com.tallabex.arcangel.apputil.WakeLocker;
import com.tallabex.arcangel.arcangelapi.Client;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

// The application: creates the app state and the managers, joins them, and keeps the API client in
// step with the account's token and server.

public class ArcAngel extends Application {

    /**
     * The default SharedPreferences key that holds the whole serialized AppState_v2.
     */
    private static final String STATE_SAVE_KEY = "AppState_v2";

    public Gson mGson;
    public AppState_v2 mState;
    public WakeLocker mWakeLocker;
    public ProfileManager mProfileManager;
    public Client mApiClient;
    public ArcAngelAccount mAccount;
    public OrganizationManager mOrganizationManager;
    public AboutManager mAboutManager;
    public NewsfeedManager mNewsfeedManager;
    public InventoryManager mInventoryManager;
    public IncidentManager mIncidentManager;
    public CalendarManager mCalendarManager;

    // set by the service itself once it runs
    public ServiceLocation mServiceLocation;

    public boolean mNeverCenteredOnUser = true;

    // photo folder (no trailing separator) and video folder (ends with a separator)
    public String mStorageDirName;
    public String mVideoStorageDirName;

    private int mSnowflake = 0;
    private boolean mAppIsVisible = false;
    private boolean mPushRegistering = false;

    private EventBus mBus = EventBus.getDefault();

    @Override
    public void onCreate() {
        super.onCreate();

        // AppState_v2.reinit takes this Gson, so it comes first
        mGson = new Gson();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String stateString = prefs.getString(STATE_SAVE_KEY, null);
        if (stateString != null) {
            mState = mGson.fromJson(stateString, AppState_v2.class);
            mState.reinit(this);
        } else {
            mState = new AppState_v2(mGson);
            mState.init(STATE_SAVE_KEY, this);
        }
        mState.setDeviceId(false);

        makeStorageDirs();

        mWakeLocker = new WakeLocker(this);

        // reads mState; its fetch waits for the client (null here), which the sign-in event
        // or the service's checks start later
        mProfileManager = new ProfileManager(this);

        // reads mProfileManager
        mApiClient = buildClient();

        mAccount = new ArcAngelAccount(this);

        mOrganizationManager = new OrganizationManager(this);
        mAboutManager = new AboutManager(this);
        mNewsfeedManager = new NewsfeedManager(this);
        mInventoryManager = new InventoryManager(this);
        mIncidentManager = new IncidentManager(this);
        mCalendarManager = new CalendarManager(this, this);

        // Above ProfileManager's priority (0), so the client carries the new token before
        // ProfileManager's fetch on the same sign-in event. Both use the main thread mode.
        mBus.register(this, 100);

        if (!mState.getAuthenticationToken().equals("")) {
            registerPushAndInstallation();
        }
    }

    private Client buildClient() {
        return new Client(this, new ArcAngelAsyncHttpRequestor(this, mState.getAuthenticationToken(),
                mState.getServerUrl(), mState.getDeviceId()));
    }

    private void makeStorageDirs() {
        File photos = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (photos == null) {
            photos = new File(getFilesDir(), "pictures");
        }
        File videos = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (videos == null) {
            videos = new File(getFilesDir(), "movies");
        }
        photos.mkdirs();
        videos.mkdirs();
        mStorageDirName = photos.getAbsolutePath();
        mVideoStorageDirName = videos.getAbsolutePath() + File.separator;
    }

    //// account ////

    /**
     * Sign-in and sign-out both rebuild the client from the stored token and server. A sign-in
     * also sends the installation (and its push token) to the server.
     */
    public void onEventMainThread(ArcAngelAccount.MessageEventAccount m) {
        Timber.d("account event, logged in: " + m.mLoggedIn);
        mApiClient = buildClient();
        if (m.mLoggedIn) {
            registerPushAndInstallation();
        }
    }

    /**
     * Registers for push when no token is held (or the held one was dropped for a new build),
     * then upserts the installation while signed in.
     */
    private void registerPushAndInstallation() {
        if (!mState.getGcmToken().equals("")) {
            upsertInstallation();
            return;
        }
        if (mPushRegistering) {
            return;
        }
        mPushRegistering = true;
        final String senderId = getString(R.string.gcm_sender_id);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    id = GoogleCloudMessaging.getInstance(ArcAngel.this).register(senderId);
                } catch (IOException e) {
                    Timber.e("gcm registration failed: " + e.getMessage());
                }
                final String registrationId = id;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        mPushRegistering = false;
                        if (registrationId != null && !registrationId.equals("")) {
                            mState.setGcmToken(registrationId);
                        }
                        upsertInstallation();
                    }
                });
            }
        }).start();
    }

    private void upsertInstallation() {
        if (!mState.getAuthenticationToken().equals("")) {
            mApiClient.upsertInstallation(InstallationBuilder.build(this));
        }
    }

    //// utility ////

    public synchronized int snowflake() {
        // never 0, which Client returns for a request that was not sent
        mSnowflake++;
        if (mSnowflake == 0) {
            mSnowflake++;
        }
        return mSnowflake;
    }

    public boolean appIsVisible() {
        return mAppIsVisible;
    }

    public void setAppIsVisible(boolean visible) {
        mAppIsVisible = visible;
    }

    public static String formattedDateTime(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formattedCurrentDateTime(String pattern) {
        return formattedDateTime(pattern, new Date(System.currentTimeMillis()));
    }

    /**
     * Now; its fields (getHours etc.) read in the device's time zone.
     */
    public static Date timezoneAdjustedDateNow() {
        return new Date(System.currentTimeMillis());
    }

    //// checks ////

    public boolean forceLockoutCheck(Context context) {
        if (mState.getProfile().subscription.lockedOut) {
            Timber.w("account locked out");
            context.startActivity(new Intent(context, ActivityLockout.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        return false;
    }

    public boolean forceUpgradeCheck(Context context) {
        int installed = 0;
        try {
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e.toString());
        }
        if (mAboutManager.getMinVersion() > installed) {
            Timber.w("upgrade required: " + installed + " < " + mAboutManager.getMinVersion());
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        return false;
    }

    //// calls ////

    public void call911() {
        dial("911");
    }

    /**
     * Asks the server for the number to call; the answer arrives as MessageApiSetProCall. Without
     * a request (no valid membership) the support number is dialled at once.
     */
    public void placeProCall() {
        if (mApiClient.setProCall(mState.getDeviceId()) == 0) {
            dial(mProfileManager.getSupportPhoneNumber());
        }
    }

    public void onEventMainThread(Client.MessageApiSetProCall msg) {
        if (msg.mSuccess && msg.mNumber != null) {
            dial(msg.mNumber);
        } else {
            dial(mProfileManager.getSupportPhoneNumber());
        }
    }

    private void dial(String number) {
        Timber.d("calling " + number);
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
