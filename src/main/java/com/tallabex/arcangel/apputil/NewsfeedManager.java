package com.tallabex.arcangel.apputil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.R;
import com.tallabex.arcangel.ReceiverNotificationPress;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.arcangelapi.Model;
import com.tallabex.arcangel.nav.NavigationDrawerFragment;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

import timber.log.Timber;

/**
 * Controller class for the application's newsfeed.
 */
public class NewsfeedManager {

    /**
     * The version of our news storage. Increase when a new schema is being
     * introduced.
     */
    private static final int CURRENT_NEWS_STORAGE_VERSION = 1;
    /**
     * The minimum compatible version of our news storage.
     */
    private static final int MIN_COMPATIBILE_NEWS_STORAGE_VERSION = 1;
    /**
     * Both keys live in the default SharedPreferences. The version is stored apart from the feed
     * JSON so that a version mismatch can discard the feed without parsing it.
     */
    private static final String KEY_NEWS_STORAGE_VERSION = "newsStorageVersion";
    private static final String KEY_NEWS_STORAGE = "newsStorage";
    /**
     * The string identifier for intents that originate from the user tapping
     * the newsfeed button from the notification panel.
     */
    public static final String INTENT_IDENTIFIER = "com.tallabex.arcangel.notificationclick.NEWS";
    /**
     * Vibration durations in milliseconds. The Android pattern alternates wait and vibrate,
     * starting with a wait. The pattern used below waits 80, buzzes 80 twice, then waits 80 and
     * buzzes 160 twice, about 800 ms in total.
     */
    private static final long SHORT_ON = 80;
    private static final long SHORT_OFF = 80;
    private static final long LONG_ON = 160;

    /**
     * Holds the newsfeed indexed by id and by creation time. Used for
     * (de-)serializing.
     */
    private class Newsfeed {
        /**
         * news feed that is mappable by id.
         */
        private HashMap<String, Model.Notification> mNewsFeed;

        /**
         * news feed that is sortable by (creation time, item).
         */
        NavigableMap<Long, Model.Notification> mNewsFeedByTime;
    }

    /**
     * The EventBus used to receive and post newsfeed events.
     */
    private EventBus mBus = EventBus.getDefault();
    /**
     * The actual newsfeed.
     */
    private Newsfeed mNewsfeed;
    /**
     * a reference to the application to save and store news.
     */
    private ArcAngel mApp;
    /**
     * The total number of unread items in the newsfeed.
     */
    private int mUnreadCount = 0;

    /**
     * Model for sticky newsfeed update message.
     */
    public class MessageNewsFeed {
        /**
         * news items for the newsfeed.
         */
        public Model.Notification[] mNewsItems;

        /**
         * Constructor.
         * @param newsItems The array of news items for the newsfeed.
         */
        public MessageNewsFeed(Model.Notification[] newsItems) {
            mNewsItems = newsItems;
        }
    }

    /**
     * Constructor.
     * @param app A reference to the application object.
     */
    public NewsfeedManager(ArcAngel app) {
        // The feed must be loaded before counting unread items, since setUnreadCount() reads
        // mNewsfeed. Registering last means no event handler can run before the maps exist.
        mApp = app;
        loadFromDisk();
        setUnreadCount();
        mBus.register(this);
    }

    /**
     * Loads the newsfeed from disk if it is compatible or otherwise generate an
     * empty newsfeed.
     */
    private void loadFromDisk() {
        // A stored feed is loaded only when its version equals CURRENT_NEWS_STORAGE_VERSION. Any
        // other value, including 0 when nothing was ever stored, replaces it with an empty feed
        // that is written back.
        if (getNewsStorageVersion() == CURRENT_NEWS_STORAGE_VERSION) {
            actualLoadFromDisk();
        } else {
            // create clean newsfeed (not compatible)
            mNewsfeed = new Newsfeed();
            // Both maps must be non-null, because every other method dereferences them without
            // checks.
            mNewsfeed.mNewsFeed = new HashMap<>();
            mNewsfeed.mNewsFeedByTime = new TreeMap<>();
            // The version is stored before the empty feed is saved, so the next start loads this
            // feed instead of resetting again.
            setNewsStorageVersion();
            saveNews();
        }
    }

    /**
     * returns the current stored newsfeed storage version.
     * @return the storage version number
     */
    private int getNewsStorageVersion() {
        // 0 is the default when nothing is stored, so it never matches
        // CURRENT_NEWS_STORAGE_VERSION (1).
        return PreferenceManager
                .getDefaultSharedPreferences(mApp)
                .getInt(KEY_NEWS_STORAGE_VERSION, 0);
    }

    /**
     * sets the current newsfeed storage version to the
     * CURRENT_NEWS_STORAGE_VERSION.
     */
    private void setNewsStorageVersion() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_NEWS_STORAGE_VERSION, CURRENT_NEWS_STORAGE_VERSION)
                .commit();
        editor.apply();
    }

    /**
     * loads the newsfeed from disk.
     */
    private void actualLoadFromDisk() {
        String newsString = PreferenceManager
                .getDefaultSharedPreferences(mApp)
                .getString(KEY_NEWS_STORAGE, "");
        mNewsfeed = mApp.mGson.fromJson(newsString, Newsfeed.class);
    }

    /**
     * saves all news to disk.
     */
    private void saveNews() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        SharedPreferences.Editor editor = preferences.edit();
        // apply() writes asynchronously. The in-memory feed stays the source of truth for all
        // reads.
        editor.putString(KEY_NEWS_STORAGE, mApp.mGson.toJson(mNewsfeed));
        editor.apply();
    }

    /**
     * gets all news items as an array.
     * @return all news items
     */
    public Model.Notification[] getNewsFeed() {
        // Sized by the time map. Items that share a createdAt millisecond keep only the last one
        // there, so this array can be shorter than getNewsFeedCount().
        Model.Notification[] rtn = new Model.Notification[mNewsfeed.mNewsFeedByTime.size()];
        // Descending keys put the newest item first.
        NavigableMap<Long, Model.Notification> newestFirst
                = mNewsfeed.mNewsFeedByTime.descendingMap();

        int i = 0;
        for (Long time : newestFirst.keySet()) {
            rtn[i] = newestFirst.get(time);
            i = i + 1;
        }
        return rtn;
    }

    /**
     * returns the total news item count.
     * @return the total news item count.
     */
    public int getNewsFeedCount() {
        return mNewsfeed.mNewsFeed.size();
    }

    /**
     * marks a news item with the passed id as read.
     * @param id The id of the news item to mark as read.
     */
    public void markNewsItemRead(final String id) {
        try {
            // An unknown id makes get() return null, and the NullPointerException is caught below.
            // In that case nothing is sent to the server or saved. After a load from disk the two
            // maps hold separate Gson-built copies, so the flag is set in both.
            mNewsfeed.mNewsFeed.get(id).read = true;
            mNewsfeed.mNewsFeedByTime
                    .get(mNewsfeed.mNewsFeed.get(id)
                    .createdAt.getTime()).read = true;
            mApp.mApiClient.markNewsItemRead(id);
            setUnreadCount();
            saveNews();

        } catch (NullPointerException e) {
            Timber.w("NPE in markNewsItemRead: " + e.getMessage());
        }
    }

    /**
     * deletes a news notification by id.
     * @param id The id of the news item to delete.
     */
    public void deleteNewsItem(final String id) {
        try {
            // The time map is cleaned first, because its key is read from the id map entry that
            // the next line removes.
            mNewsfeed.mNewsFeedByTime
                    .remove(mNewsfeed.mNewsFeed
                            .get(id).createdAt.getTime());
            mNewsfeed.mNewsFeed.remove(id);
            mApp.mApiClient.deleteNewsItem(id);
            setUnreadCount();
            saveNews();
        } catch (NullPointerException e) {
            Timber.w("NPE in deleteNewsItem: " + e.getMessage());
        }
    }

    /**
     * receiver for new newsfeed event.
     * @param msg The server's message with the new newsfeed items.
     */
    public void onEventMainThread(Client.ApiMessageNewsfeed msg) {
        // Captured before clearing, because the comparisons below need the previous size.
        int oldFeedCount = getNewsFeedCount();
        // The server list replaces the feed wholesale, so items missing from the message disappear
        // locally.
        mNewsfeed.mNewsFeed.clear();
        mNewsfeed.mNewsFeedByTime.clear();
        if (msg.newsItems != null && msg.newsItems.length > 0) {
            boolean post = false;
            // The menu refreshes only when the count changes. Swapping one item for another at the
            // same count does not trigger it.
            if(msg.newsItems.length != oldFeedCount)  post = true;

            for (int i = 0; i < msg.newsItems.length; i++) {
                Model.Notification newsItem = msg.newsItems[i];
                mNewsfeed.mNewsFeed.put(newsItem.id, newsItem);
                mNewsfeed.mNewsFeedByTime.put(newsItem.createdAt.getTime(), newsItem);
            }
            if(post) mBus.post(new NavigationDrawerFragment.MessageRefreshNavigationMenu());
        }

        setUnreadCount();
        // Posted even when newsItems is null or empty, so sticky subscribers receive the server
        // array as is, which may be null.
        mBus.postSticky(new NewsfeedManager.MessageNewsFeed(msg.newsItems));
        saveNews();
        // A system notification is raised only when the count grew. For example, 3 to 4 notifies,
        // while 4 to 4 with a replaced item does not.
        if (oldFeedCount < getNewsFeedCount()) {
            // new notification, send to notification bar as well
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mApp.getApplicationContext());

            builder.setSmallIcon(R.drawable.ic_action_arcangel);
            builder.setLargeIcon(BitmapFactory.decodeResource(mApp.getApplicationContext().getResources(),
                    R.drawable.ic_action_arcangel));

            Intent newsIntent = new Intent(mApp, ReceiverNotificationPress.class);
            newsIntent.setAction(INTENT_IDENTIFIER);

            PendingIntent pendingNewsIntent = PendingIntent.getBroadcast(mApp, 12356, newsIntent, 0);
            builder.setAutoCancel(true);
            builder.setContentTitle(mApp.getString(R.string.newsfeed_notification_title));
            builder.setContentText(mApp.getString(R.string.newsfeed_notification_text));
            builder.setOngoing(false);
            builder.setContentIntent(pendingNewsIntent);
            // set LED
            builder.setLights(Color.RED, 333, 150);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setTicker(mApp.getString(R.string.newsfeed_ticker));
            // set vibrate pattern
            builder.setVibrate(new long[]{
                    SHORT_ON, SHORT_OFF, SHORT_ON, SHORT_OFF, SHORT_ON, LONG_ON, SHORT_ON, LONG_ON
            });
            builder.setWhen(System.currentTimeMillis());

            Notification notification = builder.build();
            NotificationManager notificationManager
                    = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1000 makes each new newsfeed notification replace the previous one
            // instead of stacking.
            notificationManager.notify(1000, notification);

        }
    }

    /**
     * sets the unreadCount number to the number of unread items in the
     * newsfeed.
     */
    private void setUnreadCount() {
        int rtn = 0;
        // Counts over the id map, so items lost from the time map through a shared createdAt are
        // still counted.
        for (String key : mNewsfeed.mNewsFeed.keySet()) {
            if (!mNewsfeed.mNewsFeed.get(key).read) {
                rtn++;
            }
        }
        mUnreadCount = rtn;
    }

    /**
     * returns the total count of unread items.
     * @return the total count of unread items.
     */
    public int getUnreadCount() {
        return mUnreadCount;
    }

    /**
     * gets a single newsfeed item by id.
     * @param id The id of the newsfeed item to return.
     * @return the newsfeed item if it exists
     */
    public Model.Notification getNewsfeedItem(final String id) {
        return mNewsfeed.mNewsFeed.get(id);
    }

    /**
     * refreshes the newsfeed.
     */
    public void refreshNewsfeed() {
        mApp.mApiClient.getNewsfeed();
    }
}
