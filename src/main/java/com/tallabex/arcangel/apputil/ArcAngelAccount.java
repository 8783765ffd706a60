/*
 * Tracks one of four login states and turns a Google token into an ArcAngel token with a POST to
 * /auth/google on the configured server. login reports success at once when an ArcAngel token is
 * already stored, and otherwise starts a single conversion. The HTTP callback never touches state
 * itself. It posts a private InternalMessageEventConversion, which onEventMainThread handles on
 * the main thread: it stores the token, sets the state and posts a sticky MessageEventAccount.
 * logout and webLogin post the same sticky event after changing the stored token directly.
 */
package com.tallabex.arcangel.apputil;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.tallabex.arcangel.ActivityLoading;
import com.tallabex.arcangel.ArcAngel;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

// ArcAngel Account life cycle logic
//
// Converts Google tokens into ArcAngel tokens and tracks the login state of the account,
// announcing changes on the EventBus.

public class ArcAngelAccount {

    /**
     * Always one of the four STATE_ACCOUNT constants below; it starts as UNINITIALIZED.
     */
    private int mState;
    public static final int STATE_ACCOUNT_UNINITIALIZED = 0;
    public static final int STATE_ACCOUNT_LOGGING_IN = 1;
    public static final int STATE_ACCOUNT_LOGGED_OUT = 2;
    public static final int STATE_ACCOUNT_LOGGED_IN = 3;

    private Context mContext;

    // app global state
    private ArcAngel mApp;

    // Event Bus
    public class MessageEventAccount extends MessageEvent {

        /**
         * These events are posted sticky, so a subscriber that registers later still gets the
         * latest login outcome.
         */
        public ArcAngelAccount mAccount;
        public boolean mLoggedIn;

        public MessageEventAccount(ArcAngelAccount account, boolean loggedIn) {
            mAccount = account;
            mLoggedIn = loggedIn;
        }
    }

    private EventBus mBus = EventBus.getDefault();

    public ArcAngelAccount(ArcAngel application) {
        super();

        mState = STATE_ACCOUNT_UNINITIALIZED;

        mContext = application.getApplicationContext();
        mApp = application;

        // Without this registration, onEventMainThread would never receive the conversion results.
        mBus.register(this);
        Timber.d("registered with eventbus");

    }

    public void logout() {

        // Paid statuses are cleared together with the token, so a later login starts from a plain
        // account.
        mApp.mProfileManager.setBasicUserStatus(false);
        mApp.mProfileManager.setProUserStatus(false);

        mApp.mState.setAuthenticationToken("");

        // logout goes back to UNINITIALIZED rather than LOGGED_OUT, so the next login call may
        // start a fresh conversion.
        mState = ArcAngelAccount.STATE_ACCOUNT_UNINITIALIZED;

        mBus.postSticky(new MessageEventAccount(this, false));
    }

    public void login(String googleToken) {

        // should be called from every Google or in the future OAuth method

        if (mState != STATE_ACCOUNT_LOGGED_IN && mApp.mState.getAuthenticationToken().equals("")) {

            // Reached only when not logged in and no token is stored. While a conversion is in
            // flight, further calls do nothing, so at most one request runs at a time.
            if (mState != STATE_ACCOUNT_LOGGING_IN) {

                // A bad Google token posts a failed event but leaves mState unchanged.
                if ((googleToken == null) || googleToken.equals("")) {
                    Timber.e("conversion attempt with null or empty Google token");
                    mBus.postSticky(new MessageEventAccount(this, false));
                    return;
                }

                convertGoogleToArcAngel(googleToken);

                // Marks the conversion as in flight; only the result event moves the state on.
                mState = STATE_ACCOUNT_LOGGING_IN;
            }
        }
        else {
            // already logged in via stored arcangel token
            mState = STATE_ACCOUNT_LOGGED_IN;

            // Reached when the state is already LOGGED_IN or a token is stored. For example, after
            // a restart with a saved token, UNINITIALIZED moves to LOGGED_IN without any network
            // call.
            mBus.postSticky(new MessageEventAccount(this, true));
        }
    }

    // short circuits account validation: takes an ArcAngel token directly and saves it
    public void webLogin(String token) {

        // Stores and persists the token without contacting the server.
        mApp.mState.setAuthenticationToken(token);

        mState = STATE_ACCOUNT_LOGGED_IN;

        mBus.postSticky(new MessageEventAccount(this, true));
    }

    public void verifyAccount() {

    }

    public int getState() {
        return mState;
    }

    //// utility ////
    private void convertGoogleToArcAngel(String googleToken) {

        // accountName is only used in the exception log below.
        String accountName = mApp.mProfileManager.getGoogleAccountName();

        // No request is made and no event is posted unless validGoogleAccountSaved returns an
        // account.
        Account account = ActivityLoading.validGoogleAccountSaved(mApp, true);

        if (account != null) {

            try {
                JsonObject json = new JsonObject();
                json.addProperty("token", googleToken);

                Ion.with(mContext)
                        .load("POST", "https://" + mApp.mState.getServerUrl() + "/auth/google")
                        .setJsonObjectBody(json)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {

                                if (e != null) {
                                    Timber.e(e.getMessage());
                                    Timber.e("google to arcangel token conversion failure");
                                    // A transport error is reported with status code 0 and empty
                                    // headers.
                                    mBus.post(new InternalMessageEventConversion(0, new Multimap(),
                                            e.getMessage()));
                                }
                                else {
                                    int statusCode = result.getHeaders().code();

                                    // Only codes below 204 count as success: 200 or 201 parse the
                                    // body, while 204 or 401 take the failure branch.
                                    if (statusCode < 204) {

                                        String response = new String(result.getResult());

                                        Timber.d("JSON response received");

                                        JsonParser jsonParser = new JsonParser();

                                        JsonObject jsonResponse = jsonParser.parse(response).getAsJsonObject();

                                        Timber.d("getting token from json");

                                        // The reply must be a JSON object with a string "token"
                                        // field.
                                        String arcangelToken = jsonResponse.get("token").getAsString();

                                        // Posted without sticky, because it is meant only for this
                                        // object's onEventMainThread.
                                        mBus.post(new InternalMessageEventConversion(true,
                                                arcangelToken));
                                    }
                                    else {
                                        Timber.e("google to arcangel token conversion failed with response code " +
                                                statusCode + " and response: " + result.getResult());

                                        mBus.post(new InternalMessageEventConversion(result.getHeaders().code(),
                                                result.getHeaders().getHeaders().getMultiMap(),
                                                "google to arcangel token conversion failed"));
                                    }
                                }

                            }
                        });

            } catch (Exception e) {
                // This catch only logs; no conversion event is posted from here.
                Timber.e("NO TOKEN fetched for: " + accountName + " " + e.toString());
            }

        }

    }

    private class InternalMessageEventConversion extends MessageEvent {

        /**
         * True only from the token constructor; the failure constructor always leaves it false
         * with an empty token.
         */
        public boolean mStatus = false;
        public String mToken = "";

        /**
         * 0 means a transport error; any other value is the HTTP status the server returned.
         */
        public int mStatusCode;
        public Multimap mHeaders;
        public String mResponse;

        public InternalMessageEventConversion(boolean status, String token) {
            mStatus = status;
            mToken = token;
        }

        public InternalMessageEventConversion(int statusCode, Multimap headers, String response) {
            mStatus = false;
            mToken = "";

            mStatusCode = statusCode;
            mHeaders = headers;
            mResponse = response;
        }
    }

    /**
     * Every failure, whatever its status code, maps to LOGGED_OUT; a previously stored token is
     * left untouched.
     */
    public void onEventMainThread(InternalMessageEventConversion event) {

        if (event.mStatus) {
            Timber.d("setting ArcAngel token");

            mApp.mState.setAuthenticationToken(event.mToken);
            mState = STATE_ACCOUNT_LOGGED_IN;

            mBus.postSticky(new MessageEventAccount(this, true));
        }
        else {
            mState = STATE_ACCOUNT_LOGGED_OUT;

            mBus.postSticky(new MessageEventAccount(this, false));
        }

    }
}
