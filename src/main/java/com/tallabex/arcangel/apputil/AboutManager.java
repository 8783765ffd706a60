/*
 * Keeps the app's About record, which holds the remote about, EULA, privacy and open-source URLs
 * and a minimum Android version. The constructor loads the copy cached in the app state and
 * registers on the EventBus. update() asks the API client for a fresh copy. The reply arrives
 * later as an ApiMessageGetAbout on the main thread and replaces both the in-memory and the
 * persisted copy. Each URL accessor falls back to a string resource when its field is unset.
 */
package com.tallabex.arcangel.apputil;

import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.R;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

// manage About persistence and fetching

public class AboutManager {

    // app global state
    private ArcAngel mApp;

    private Model.About mAbout;

    // EventBus pub/sub
    private EventBus mBus = EventBus.getDefault();

    public AboutManager(ArcAngel app) {

        mApp = app;

        // Registration lets onEventMainThread receive fetched About messages for as long as this
        // instance lives.
        mBus.register(this);

        // get any previously cached version
        mAbout = mApp.mState.getAbout();

        // hacky, but if we don't have an about construct on locally
        if (mAbout == null) {
            Timber.w("about was null");
            // An empty About keeps mAbout non-null, so the accessors below can dereference it
            // without a check.
            mAbout = new Model.About();
            mApp.mState.setAbout(mAbout);
        }
    }

    //// fetching remote copy
    public void onEventMainThread(Client.ApiMessageGetAbout msg) {
        // A reply without an About leaves the cached copy unchanged.
        if (msg.mAbout != null) {
            mAbout = msg.mAbout;
            mApp.mState.setAbout(msg.mAbout);
        }
    }

    //// accessors ////
    public String getAboutUrl() {
        // Both null and "" select the bundled default; the other URL getters follow the same rule.
        if ((mAbout.aboutUrl != null) && !mAbout.aboutUrl.equals("")) {
            return mAbout.aboutUrl;
        }
        else {
            return mApp.getString(R.string.default_about_url);
        }
    }

    public String getEulaUrl() {
        if ((mAbout.eulaUrl != null) && !mAbout.eulaUrl.equals("")) {
            return mAbout.eulaUrl;
        }
        else {
            return mApp.getString(R.string.default_eula_url);
        }
    }

    public String getPrivacyUrl() {
        if ((mAbout.privacyUrl != null) && !mAbout.privacyUrl.equals("")) {
            return mAbout.privacyUrl;
        }
        else {
            return mApp.getString(R.string.default_privacy_url);
        }
    }

    public String getOssUrl() {
        if ((mAbout.openSourceAndroidUrl != null) && !mAbout.openSourceAndroidUrl.equals("")) {
            return mAbout.openSourceAndroidUrl;
        }
        else {
            return mApp.getString(R.string.default_oss_url);
        }
    }

    public int getMinVersion() {
        // server value only counts if it is at least the built-in minimum

        if (mAbout.minimumVersion != null) {
            // Worked example: a server value of 31 returns 31, while 25 or a missing
            // minimumVersion returns 29.
            if (mAbout.minimumVersion.Android >= 29) {
                return mAbout.minimumVersion.Android;
            }
        }
        return 29;
    }

    //// managers ////
    public void update() {
        // Returns nothing; the result arrives asynchronously through onEventMainThread.
        mApp.mApiClient.getAbout();
    }
}
