package com.tallabex.arcangel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.tallabex.arcangel.stubs.CalendarProviderStub;

import de.greenrobot.event.EventBus;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric, as a device and Android would: the API server on this
 * machine (a fresh stub server for each test), the app's server setting pointed at it, the device's Google
 * account, calendar and store, and the main looper, which it runs while requests complete. Activities and the
 * service that the app starts are created and driven through their lifecycles as Android does.
 */
public class TestHost extends ExternalResource {

    public ApiServer server;
    public ArcAngel app;
    public CalendarProviderStub calendar;
    public ServiceLocation service;
    /** Intents the app started that leave it (dialler, store). */
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        server = ApiServer.start(0);
        app = (ArcAngel) RuntimeEnvironment.getApplication();
        calendar = Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new StandInBillingService());
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        app.mState.setServerUrl(server.getHost());
    }

    /** The device's media scanner, as far as a camera intent that names a file needs it: the file keeps its URI. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Override
    protected void after() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            end(mStack.get(i));
        }
        if (service != null) {
            service.onDestroy();
        }
        server.stop();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** A Google account on the device with the token AccountManager hands out for it. */
    public void addGoogleAccount(String name, String token) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:email", token);
    }

    /** Signs in as the server's seeded user with this Google account and token, and waits for the profile. */
    public void signIn(String name, String token) {
        addGoogleAccount(name, token);
        app.mProfileManager.setGoogleAccountName(name);
        app.mAccount.login(token);
        run(() -> app.mState.getProfile() != null && name.equals(app.mState.getProfile().attributes.email));
    }

    private long mFixNanos;

    /**
     * A GPS fix on the device, as the radio hands it to LocationManager, a while after the last one: later than
     * the longest fastest interval (5 min), so that LocationManager hands it on whatever the service's tier.
     */
    public void fix(double lat, double lng) {
        later();
        mFixNanos = Math.max(mFixNanos + 301_000_000_000L, SystemClock.elapsedRealtimeNanos());
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(mFixNanos);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** A fix, and the download of the entities it brings (each download replaces IncidentManager's maps). */
    public boolean fixAndDownload(double lat, double lng) {
        Object before = app.mIncidentManager.mSafezones;
        fix(lat, lng);
        return run(() -> app.mIncidentManager.mSafezones != before);
    }

    /** Some seconds pass. The service's throttles (a save every 4.5 s, entities every 5 s) count wall-clock time. */
    public void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        if (service != null) {
            ReflectionHelpers.setField(service, "mLastLocationSaveTime", 0L);
            ReflectionHelpers.setField(service, "lastIncidentCheck", 0L);
        }
    }

    /** Starts the launcher activity the manifest names, as the home screen does. */
    public Activity launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(main);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        // a singleTask activity, or a start that clears the top, comes back to the open instance
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> open = mStack.get(i);
            if (open.get().getClass().getName().equals(intent.getComponent().getClassName()) && !open.get().isFinishing()
                    && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TASK)) {
                boolean covered = i < mStack.size() - 1;
                while (mStack.size() > i + 1) {
                    end(mStack.remove(mStack.size() - 1));
                }
                open.newIntent(intent);
                if (covered) {
                    open.resume();
                }
                return (T) open.get();
            }
        }
        if (!mStack.isEmpty()) {
            ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
            if (!top.get().isFinishing()) {
                top.pause();
            }
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            mStack.add(controller);
            idle();
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private int launchMode(Intent intent) {
        try {
            return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(app, cls));
    }

    /** The activity on top. */
    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** The device turns: Android makes the top activity anew from its saved state. */
    public Activity rotate() {
        mStack.get(mStack.size() - 1).recreate();
        idle();
        return current();
    }

    /** Runs the main looper and follows what the app starts until done says so; false after 15 s. */
    public boolean run(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for a while, as time passes on a device. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        run(() -> System.currentTimeMillis() > end);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf((Application) app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                start(intent);
            } else {
                outside.add(intent);
            }
        }
        while ((intent = shadowOf((Application) app).getNextStartedService()) != null) {
            // only the app's own service is started; other intents (the store's bind) are left alone
            if (intent.getComponent() == null || !ServiceLocation.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(ServiceLocation.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (controller.get().isFinishing()) {
                mStack.remove(i);
                end(controller);
                if (i == mStack.size() && i > 0) {
                    mStack.get(i - 1).resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void end(ActivityController<? extends Activity> controller) {
        if (controller.get().isChangingConfigurations()) {
            return;
        }
        try {
            controller.pause();
        } catch (RuntimeException ignored) {
            // already paused
        }
        controller.stop().destroy();
    }

    /** The texts a user sees on the top activity. */
    public List<String> texts() {
        return current() == null ? new ArrayList<>() : texts(current().getWindow().getDecorView());
    }

    /** The texts shown in this view and its children, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the first shown view with this text, as a user does. */
    public boolean click(String text) {
        return click(current().getWindow().getDecorView(), text);
    }

    /** Taps the first shown view with this text (an icon: this description) inside root. */
    public boolean click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            return false;
        }
        // a finger on the text reaches the clickable view that holds it (a list row)
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
        return true;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(view.getContentDescription()))) { // an icon: its description
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the top activity's window into a PNG file. */
    public void screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
