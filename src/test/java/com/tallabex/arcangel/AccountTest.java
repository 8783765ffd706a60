/*
 * Robolectric tests of account and push handling, driven through the shared TestHost rule and its
 * stub server. They cover a push that forces a newsfeed re-check and releases the wake lock it
 * took, pushes that arrive before the service runs, and the pro-call and 911 dial intents. They
 * also cover login and logout states, seen through the sticky account event, and state read back
 * by a freshly created application object. Server maps are read by reflection, locked on the
 * server object.
 */
package com.tallabex.arcangel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.tallabex.arcangel.apputil.ArcAngelAccount;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public TestHost host = new TestHost();

    @Test
    public void pushForcesTheServiceChecksAndTheServerHoldsThePushToken() {
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        host.app.mState.setWalkthroughCompletedStatus(true);
        host.launch();
        // Asserted true, so the test fails unless the main activity shows and the service is bound
        // before the run gives up.
        assertTrue(host.run(() -> host.current() instanceof ActivityMain && host.service != null));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7392);
        fix.setLongitude(-104.9903);
        fix.setTime(System.currentTimeMillis());
        // Wall time and elapsed realtime are both set to now, so the fix reads as fresh whichever
        // clock is checked.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The first fetch for this user yields two news items; the deletion below is meant to
        // bring that to one.
        assertTrue(host.run(() -> host.app.mNewsfeedManager.getNewsFeedCount() == 2));

        // sign-in registered for push and sent the installation with its token
        Map<String, JsonObject> installations = ReflectionHelpers.getField(MapTest.serverUser(host, "u-tom"), "installations");
        assertTrue(host.run(() -> {
            // Reads lock on the server object, as the edit below does, since the server may change
            // its maps while the app talks to it.
            synchronized (host.server) {
                JsonObject installation = installations.get(host.app.mState.getDeviceId());
                // The empty-token check comes first, so two empty strings cannot pass as a
                // matching token.
                return installation != null && installation.has("pushToken") && !host.app.mState.getGcmToken().equals("")
                        && host.app.mState.getGcmToken().equals(installation.get("pushToken").getAsString());
            }
        }));

        // a news item goes away on the server; only a forced check fetches the feed again this soon
        Map<String, JsonObject> news = ReflectionHelpers.getField(host.server, "notifications");
        synchronized (host.server) {
            news.get("news-drill-u-tom").addProperty("deleted", true);
        }
        // The wake locker's private partial lock is read by reflection; its hold count before the
        // push lets the test expect exactly one more acquire.
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(host.app.mWakeLocker, "mPartialWakeLock");
        int held = shadowOf(wakeLock).getTimesHeld();
        // Sent ordered, with the GCM receive action and the app's package as category, as a push
        // broadcast arrives.
        host.app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.tallabex.arcangel").putExtra("message", "check"), null);
        assertTrue(host.run(() -> host.app.mNewsfeedManager.getNewsFeedCount() == 1));
        // One more acquire for the push, and the lock is already released once the check has
        // finished.
        assertEquals(held + 1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
    }

    /** A push as Android delivers it to the manifest's receiver: a new instance for each broadcast. */
    private void push() {
        ReceiverGcm receiver = new ReceiverGcm();
        // The pending result is made through Robolectric's shadow factory (result code 0, no data,
        // no extras, ordered) and attached, so the receiver has one as it would on a system
        // broadcast.
        Object result = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create", ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, null), ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(receiver, "setPendingResult", ClassParameter.from(BroadcastReceiver.PendingResult.class, result));
        receiver.onReceive(host.app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "check"));
    }

    @Test
    public void twoPushesBeforeTheServiceRunsAndAnyFixBothLetTheWakeLockGo() {
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(host.app.mWakeLocker, "mPartialWakeLock");
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        // Both pushes arrive while no service exists; the boot receiver then starts it, and no
        // location fix is ever sent, yet the lock must end up released.
        push();
        push();
        new ReceiverBoot().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.run(() -> host.service != null && !wakeLock.isHeld()));
    }

    @Test
    public void proCallDialsTheOrganisationsSupportAnd911Dials911() {
        host.signIn("maria.alvarez@example.invalid", "google-token-maria");
        // the server's answer to the pro call names the number, which may differ from the profile's
        Map<String, JsonObject> orgs = ReflectionHelpers.getField(host.server, "orgs");
        synchronized (host.server) {
            // The number is changed on the server after sign-in, so the dialed tel URI must come
            // from the pro-call answer and not from the cached profile.
            orgs.get("org-frmc").getAsJsonObject("supportNumber").addProperty("number", "3035550199");
        }
        host.app.placeProCall();
        assertTrue(host.run(() -> host.outside.stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction())
                && "tel:+13035550199".equals(i.getDataString()))));
        host.app.call911();
        // runFor gives the 911 intent time to be recorded as the last outside intent.
        host.runFor(50);
        assertEquals("tel:911", host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void accountStates() {
        ArcAngelAccount account = host.app.mAccount;
        // an empty Google token reports logged out and changes nothing
        account.login("");
        assertFalse(lastAccountEvent().mLoggedIn);
        assertEquals(ArcAngelAccount.STATE_ACCOUNT_UNINITIALIZED, account.getState());

        // a stored token signs in without asking the server to convert the Google token
        host.addGoogleAccount("tom.becker@example.invalid", "google-token-tom");
        host.app.mProfileManager.setGoogleAccountName("tom.becker@example.invalid");
        host.app.mState.setAuthenticationToken("stored-token");
        account.login("google-token-tom");
        // runFor lets the asynchronous login finish and post its sticky event before the checks.
        host.runFor(500);
        assertTrue(lastAccountEvent().mLoggedIn);
        assertEquals(ArcAngelAccount.STATE_ACCOUNT_LOGGED_IN, account.getState());
        assertEquals("stored-token", host.app.mState.getAuthenticationToken());

        // logout clears the token and the membership flags
        host.app.mProfileManager.setProUserStatus(true);
        host.app.mProfileManager.setBasicUserStatus(true);
        account.logout();
        assertFalse(lastAccountEvent().mLoggedIn);
        assertEquals(ArcAngelAccount.STATE_ACCOUNT_UNINITIALIZED, account.getState());
        // After logout the token is the empty string, not null.
        assertEquals("", host.app.mState.getAuthenticationToken());
        assertFalse(host.app.mProfileManager.getProUserStatus());
        assertFalse(host.app.mProfileManager.getBasicUserStatus());
    }

    @Test
    public void savedStateSurvivesARestart() {
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        host.app.mState.setWalkthroughCompletedStatus(true);
        host.runFor(200);

        // a new process: the application is created again over the same stored preferences
        ArcAngel restarted = new ArcAngel();
        // attachBaseContext is protected, hence the reflective call; sharing the base context
        // gives the new object the same stored preferences.
        ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
                ClassParameter.from(Context.class, host.app.getBaseContext()));
        // onCreate runs only after the context is attached, so it reads the stored state.
        restarted.onCreate();
        assertEquals(host.app.mState.getAuthenticationToken(), restarted.mState.getAuthenticationToken());
        assertEquals(host.server.getHost(), restarted.mState.getServerUrl());
        assertEquals(host.app.mState.getDeviceId(), restarted.mState.getDeviceId());
        assertTrue(restarted.mState.getWalkthroughCompletedStatus());
        assertEquals("Tom Becker", restarted.mProfileManager.getCachedProfileAttributes().name);
        assertEquals("tom.becker@example.invalid", restarted.mProfileManager.getGoogleAccountName());
        // A valid membership shows that the membership data saved during sign-in was restored as
        // well.
        assertTrue(restarted.mProfileManager.membershipValid());
    }

    private ArcAngelAccount.MessageEventAccount lastAccountEvent() {
        // A sticky event keeps the last value posted, so this reads the outcome of the most recent
        // login or logout, or null if none has been posted.
        return EventBus.getDefault().getStickyEvent(ArcAngelAccount.MessageEventAccount.class);
    }
}
