package com.tallabex.arcangel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tallabex.arcangel.apputil.ArcAngelAccount;
import com.tallabex.arcangel.apputil.ProfileManager;
import com.tallabex.arcangel.arcangelapi.Client;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

// The launcher: signs in (stored ArcAngel token, else a Google account on the device whose token
// ArcAngelAccount converts), waits for the profile, then sends the user to the lockout, the
// walkthrough (first run) or the map.

public class ActivityLoading extends Activity {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String GOOGLE_TOKEN_SCOPE = "oauth2:email";
    private static final int REQUEST_CHOOSE_ACCOUNT = 1;

    private ArcAngel mApp;
    private EventBus mBus = EventBus.getDefault();
    private Button mRetryButton;

    /**
     * True between a sign-in and the profile answer that decides where to go.
     */
    private boolean mWaitingForProfile = false;

    /**
     * The saved Google account when the device still holds it, else null. reportMissing logs a
     * saved account that the device no longer has.
     */
    public static Account validGoogleAccountSaved(ArcAngel app, boolean reportMissing) {
        String name = app.mProfileManager.getGoogleAccountName();
        if (name == null || name.equals("")) {
            return null;
        }
        for (Account account : AccountManager.get(app).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        if (reportMissing) {
            Timber.e("saved Google account " + name + " is not on this device");
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (ArcAngel) getApplication();

        setContentView(R.layout.activity_loading);

        mRetryButton = new Button(this);
        mRetryButton.setText(R.string.loading_sign_in_retry);
        mRetryButton.setVisibility(View.GONE);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        addContentView(mRetryButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // The drawer's logout only clears the token; finish that sign-out here so the account
        // converts a new Google token instead of reporting the old sign-in.
        if (mApp.mState.getAuthenticationToken().equals("")
                && mApp.mAccount.getState() == ArcAngelAccount.STATE_ACCOUNT_LOGGED_IN) {
            mApp.mAccount.logout();
        }

        mBus.register(this);

        signIn();
    }

    @Override
    protected void onDestroy() {
        mBus.unregister(this);
        super.onDestroy();
    }

    private void signIn() {
        mRetryButton.setVisibility(View.GONE);

        if (!mApp.mState.getAuthenticationToken().equals("")) {
            // a stored ArcAngel token signs in at once
            mApp.mAccount.login("");
            return;
        }

        Account[] accounts = AccountManager.get(this).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 1) {
            fetchGoogleToken(accounts[0]);
        } else {
            startActivityForResult(AccountManager.newChooseAccountIntent(validGoogleAccountSaved(mApp, false),
                    null, new String[]{GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null),
                    REQUEST_CHOOSE_ACCOUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_ACCOUNT) {
            if (resultCode == RESULT_OK && data != null
                    && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
                String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                fetchGoogleToken(new Account(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
                        type != null ? type : GOOGLE_ACCOUNT_TYPE));
            } else {
                showSignInFailed();
            }
        }
    }

    /**
     * Saves the account name (ArcAngelAccount checks it) and asks AccountManager for its token;
     * the answer comes on the main thread and goes to ArcAngelAccount.login, which reports a
     * missing token as a failed sign-in.
     */
    private void fetchGoogleToken(Account account) {
        Timber.d("signing in with " + account.name);
        mApp.mProfileManager.setGoogleAccountName(account.name);

        AccountManager.get(this).getAuthToken(account, GOOGLE_TOKEN_SCOPE, null, this,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        String token = null;
                        try {
                            token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        } catch (Exception e) {
                            Timber.e("no Google token: " + e.toString());
                        }
                        mApp.mAccount.login(token);
                    }
                }, null);
    }

    private void showSignInFailed() {
        Toast.makeText(this, R.string.loading_sign_in_failed, Toast.LENGTH_LONG).show();
        mRetryButton.setVisibility(View.VISIBLE);
    }

    //// events ////

    public void onEventMainThread(ArcAngelAccount.MessageEventAccount m) {
        Timber.d("sign-in result: " + m.mLoggedIn);
        if (m.mLoggedIn) {
            // ProfileManager fetches the profile on this same event
            mWaitingForProfile = true;
        } else {
            mWaitingForProfile = false;
            showSignInFailed();
        }
    }

    public void onEventMainThread(ProfileManager.ProfileUpdateMessage m) {
        if (mWaitingForProfile && m.mServerUpdate) {
            goOn();
        }
    }

    /**
     * A failed fetch posts no profile update; the stored profile then decides.
     */
    public void onEventMainThread(Client.ApiMessageGetProfile m) {
        if (mWaitingForProfile && !m.mSuccess) {
            goOn();
        }
    }

    private void goOn() {
        mWaitingForProfile = false;

        if (mApp.forceLockoutCheck(this)) {
            finish();
            return;
        }

        startService(new Intent(this, ServiceLocation.class));

        if (!mApp.mState.getWalkthroughCompletedStatus()) {
            startActivity(new Intent(this, ActivityWalkthrough.class));
        } else {
            startActivity(new Intent(this, ActivityMain.class));
        }
        finish();
    }
}
