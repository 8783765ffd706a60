/*
 * Mirrors the device's owned Google calendars for the next ten days into a map keyed by full event
 * id, and reconciles that map with protected-event lists fetched from the API client over
 * EventBus. Checkin messages reload device events and start two requests, one for active events
 * and one for future protected events. The future-protected response triggers mergeEvents, which
 * applies local edits, pending insertions and pending removals, then either calls upsert or posts
 * a sticky MessageCalendarUpdated. The in-flight flags are shared by the handlers and block upsert
 * until both fetches and any earlier upsert have answered. processNotifications separately turns
 * the active-event map into midway and late notifications.
 */
package com.tallabex.arcangel.apputil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.R;
import com.tallabex.arcangel.ReceiverNotificationPress;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import timber.log.Timber;

public class CalendarManager
{

	/**
	 * Vibration pattern pieces in milliseconds. The pattern starts with an off delay and then
	 * alternates on and off, giving two short pulses and two long ones over 800 ms.
	 */
	private static final long SHORT_ON = 80L;
	private static final long SHORT_OFF = 80L;
	private static final long LONG_ON = 160L;
	/**
	 * Each kind of notification uses a fixed id, so a new notify replaces the previous one of that
	 * kind and cancel can target it.
	 */
	private static final int ONGOING_NOTIFICATION_ID = 99997;
	private static final int LATE_NOTIFICATION_ID = 99998;
	/**
	 * After register, the bus delivers each posted Client message to the onEventMainThread
	 * overload matching its type, on the main thread.
	 */
	private EventBus mBus = EventBus.getDefault();
	private Context mContext;
	private ArcAngel mApp;

	/**
	 * Names of "com.google" accounts. setDeviceCalendars reads them, so setDeviceAccounts must run
	 * first.
	 */
	private ArrayList<String> mAccounts;
	private ArrayList<Long> mCalendarIds;
	/**
	 * Device instances that begin after the last load, keyed by full event id. Each
	 * setDeviceEvents call replaces the whole map.
	 */
	private HashMap<String, Model.CalendarEvent> mLatestEventsFromDevice = new HashMap<>();
	/**
	 * Last successful service list. It includes other devices' events, and each event is flagged
	 * isProtected.
	 */
	private HashMap<String, Model.CalendarEvent> mLatestEventsFromService = new HashMap<>();
	/**
	 * This device's protected events after the merge and after local insertions and removals.
	 * upsert sends this map alongside mLatestEventsForOtherDevices.
	 */
	private HashMap<String, Model.CalendarEvent> mLatestMergedProtectedEvents = new HashMap<>();
	private HashMap<String, Model.CalendarEvent> mLatestUnprotectedEvents = new HashMap<>();
	/**
	 * Service events whose calendar id does not start with this device id. They are passed back to
	 * the service unchanged on every upsert.
	 */
	private ArrayList<Model.CalendarEvent> mLatestEventsForOtherDevices = new ArrayList<>();
	/**
	 * timeOfRequest of the last successful future-protected response, sent as
	 * lastUpdateFromServer. It stays at the epoch until the first response arrives.
	 */
	private Date mLatestEventsFromServiceTimeStamp = new Date(0);
	private HashMap<String, Model.CalendarEvent> mLatestActiveCalendarEventsById = new HashMap<>();
	/**
	 * Stays null until the first successful active-events response arrives.
	 */
	private HashMap<Long, Model.CalendarEvent> mLatestActiveCalendarEventsByBegin;
	/**
	 * The three in-flight flags are set when a request starts and cleared by its response handler.
	 * While any of them is true, upsert does nothing.
	 */
	private boolean mActiveInFlight = false;
	private HashMap<String, CalendarNotificationTracker> mOngoingEvents = new HashMap<>();
	private HashMap<String, CalendarNotificationTracker> mLateEvents = new HashMap<>();
	/**
	 * Non-null while this class believes its notification of that kind is posted. The clear
	 * methods cancel only in that state.
	 */
	private Notification mOngoingNotification = null;
	private Notification mLateNotification = null;
	private boolean mFutureInFlight = false;
	private boolean mInActiveEvent = false;
	/**
	 * Pending protect and unprotect requests, keyed by full event id. An entry is dropped only
	 * when an upsert response echoes its id, so mergeEvents keeps reapplying it until then.
	 */
	private HashMap<String, Model.CalendarEvent> mInsertMap = new HashMap<>();
	private HashSet<String> mRemovalSet = new HashSet<>();
	private boolean mUpsertInFlight = false;

	public CalendarManager(final ArcAngel app, Context context)
	{
		// Device events load synchronously before registration, so device data exists before any
		// bus message reaches a handler.
		mContext = context;
		mApp = app;
		updateEventsFromDevice();
		mBus.register(this);
	}

	public void updateEventsFromDevice()
	{
		setDeviceAccounts();
		setDeviceCalendars();
		setDeviceEvents();
	}

	public void setDeviceAccounts()
	{
		Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
		mAccounts = new ArrayList<>();
		for (Account account : accounts) {
			mAccounts.add(account.name);
		}
	}

	public void setDeviceCalendars()
	{
		mCalendarIds = new ArrayList<>();
		String[] EVENT_PROJECTION = {
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.OWNER_ACCOUNT
		};

		ContentResolver cr = mContext.getContentResolver();
		Uri uri = CalendarContract.Calendars.CONTENT_URI;
		// Matches calendars whose owner account is the account itself. Calendars owned by another
		// address and visible through this account are left out.
		String selection = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND (" + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))";
		Cursor cur;

		for (String accountName : mAccounts) {
			String[] selectionArgs = new String[]{accountName, "com.google", accountName};
			// One query per account. The _ID column at index 0 is collected for setDeviceEvents.
			cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);

			while (cur.moveToNext()) {
				final long calID = cur.getLong(0);
				mCalendarIds.add(calID);
			}
			cur.close();
		}
	}

	public void setDeviceEvents()
	{
		HashMap<String, Model.CalendarEvent> newDeviceEvents = new HashMap<>();
		String[] EVENT_PROJECTION = {
				CalendarContract.Instances._ID,
				CalendarContract.Instances.TITLE,
				CalendarContract.Instances.DTSTART,
				CalendarContract.Instances.DTEND,
				CalendarContract.Instances.EVENT_END_TIMEZONE,
				CalendarContract.Instances.EVENT_TIMEZONE,
				CalendarContract.Instances.HAS_ATTENDEE_DATA,
				CalendarContract.Instances.STATUS,
				CalendarContract.Instances.DESCRIPTION,
				CalendarContract.Instances.ORIGINAL_SYNC_ID,
				CalendarContract.Instances.EVENT_LOCATION,
				CalendarContract.Instances.BEGIN,
				CalendarContract.Instances.END,
				CalendarContract.Instances.ALL_DAY,
				CalendarContract.Instances.RRULE,
				CalendarContract.Instances.EVENT_ID
		};
		ContentResolver resolver = mContext.getContentResolver();
		// instances from now through the next ten days
		Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(eventsUriBuilder, System.currentTimeMillis());
		// 1000 × 60 × 60 × 24 × 10 = 864,000,000 ms is the end bound. The Instances URI expands
		// recurring events into one row per occurrence within these bounds.
		ContentUris.appendId(eventsUriBuilder, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 10));
		Uri eventUri = eventsUriBuilder.build();
		String selection = "((" + CalendarContract.Instances.CALENDAR_ID + " = ?))";
		Cursor c;

		for (long calId : mCalendarIds) {
			String[] selectionArgs = new String[]{"" + calId};
			c = resolver.query(eventUri, EVENT_PROJECTION, selection, selectionArgs, CalendarContract.Instances.BEGIN + " ASC");

			while (c.moveToNext()) {
				// Column indexes follow EVENT_PROJECTION order: 5 is EVENT_TIMEZONE and 4 is
				// EVENT_END_TIMEZONE. A missing end zone falls back to the begin zone.
				String beginTimezone = c.getString(5);
				String endTimezone = c.getString(4);
				if (endTimezone == null) {
					endTimezone = beginTimezone;
				}

				int beginOffsetFromUTC = TimeZone.getTimeZone(beginTimezone).getOffset(System.currentTimeMillis());
				int endOffsetFromUTC = TimeZone.getTimeZone(endTimezone).getOffset(System.currentTimeMillis());

				Model.CalendarEvent event = new Model.CalendarEvent();
				// Device id plus calendar id, for example "D:7". mergeEvents later uses this
				// prefix to tell this device's events from other devices' events.
				event.nativeCalendarId = generateEventId(calId);
				// The instance row id, so each occurrence of a recurring event gets its own key.
				event.nativeId = c.getLong(0) + "";
				event.hasAttendees = intToBool(c.getInt(6));
				event.allDay = intToBool(c.getInt(13));
				event.isRecurring = rruleToBool(c.getString(14));
				event.title = c.getString(1);
				event.eventLocation = c.getString(10);
				event.description = c.getString(8);

				// BEGIN and END (indexes 11 and 12) are instance times in UTC milliseconds.
				event.begin = new Date(c.getLong(11));
				event.end = new Date(c.getLong(12));

				if (event.hasAttendees) {
					// Attendees are looked up by EVENT_ID (index 15) rather than instance id, so
					// every occurrence of a series gets the same attendee list.
					event.attendees = getAttendees(calId, c.getLong(15));
				}
				// The Instances query also returns occurrences already under way because they
				// overlap the window. This check keeps only those starting in the future.
				if (event.begin.after(new Date(System.currentTimeMillis()))) {
					event.devToUtc();
					// generateFullEventId also stores the key in event.fullEventId. The map key
					// and the field therefore always match.
					newDeviceEvents.put(generateFullEventId(event), event);
				}
			}

			c.close();
		}

		mLatestEventsFromDevice = newDeviceEvents;
	}

	private ArrayList<Model.CalendarEventAttendee> getAttendees(long calId, long eventid)
	{
		String[] attendeeProjection = {
				CalendarContract.Attendees._ID,
				CalendarContract.Attendees.EVENT_ID,
				CalendarContract.Attendees.ATTENDEE_NAME,
				CalendarContract.Attendees.ATTENDEE_EMAIL,
				CalendarContract.Attendees.ATTENDEE_TYPE,
				CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
				CalendarContract.Attendees.ATTENDEE_STATUS
		};
		String[] args = {"" + eventid};
		Cursor cursor = mContext.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, attendeeProjection, "(" + CalendarContract.Attendees.EVENT_ID + " = ?)", args, null);
		ArrayList<Model.CalendarEventAttendee> attendees = new ArrayList<>();

		while (cursor.moveToNext()) {
			Model.CalendarEventAttendee attendee = new Model.CalendarEventAttendee();
			attendee.email = cursor.getString(3);
			attendee.name = cursor.getString(2);
			attendee.status = cursor.getInt(6);
			attendees.add(attendee);
		}

		cursor.close();
		// Sorting gives two lists built this way the same order, which attendeesDiffer needs
		// because it compares position by position.
		Collections.sort(attendees, new AttendeeSorter());
		return attendees;
	}

	private class AttendeeSorter implements Comparator<Model.CalendarEventAttendee>
	{
		@Override
		public int compare(Model.CalendarEventAttendee lhs, Model.CalendarEventAttendee rhs)
		{
			// Email ascending with nulls last, then name the same way. When both tie, the higher
			// status sorts first: statuses 2 and 1 give -1, so the status-2 attendee comes first.
			int comp = compareStrings(lhs.email, rhs.email);

			if (comp == 0) {
				comp = compareStrings(lhs.name, rhs.name);

				comp = comp != 0 ? comp : lhs.status == rhs.status ? 0 : lhs.status > rhs.status ? -1 : 1;
			}

			return comp;
		}
	}

	;

	private int compareStrings(String lhs, String rhs)
	{
		// A null sorts after any non-null string, and two nulls are equal. Otherwise the result is
		// natural String order.
		return lhs == null && rhs != null ? 1 : lhs != null && rhs == null ? -1 : lhs == null && rhs == null ? 0 : lhs.compareTo(rhs);
	}

	private boolean intToBool(int in)
	{
		return in != 0;
	}

	;

	private boolean rruleToBool(String rule)
	{
		// Both a null rule and the literal text "null" mean the event does not recur.
		return !(rule == null || rule.equals("null"));
	}

	public void initiateActiveEventUpdate()
	{
		// The flag is set before the call. Only the ApiMessageActiveCalendarEvents handler clears
		// it.
		mActiveInFlight = true;
		mApp.mApiClient.getActiveCalendarEvents();
	}

	public void onEventMainThread(Client.ApiMessageCalendarCheckin msg)
	{
		// Only events are reloaded here. The account and calendar lists from the last
		// updateEventsFromDevice are reused. Both fetches start together, so upsert stays blocked
		// until both responses arrive.
		setDeviceEvents();
		initiateActiveEventUpdate();
		initiateFutureProtectedEventUpdate();
	}

	public void onEventMainThread(Client.ApiMessageActiveCalendarEvents msg)
	{
		// The flag is cleared before the success check. A failed response therefore unblocks
		// upsert but leaves the previous active maps in place and posts nothing.
		mActiveInFlight = false;

		if (msg.mSuccess) {
			HashMap<String, Model.CalendarEvent> updatedActiveCalendarEventsById = new HashMap<>();
			HashMap<Long, Model.CalendarEvent> updatedActiveCalendarEventsByBegin = new HashMap<>();

			for (Model.CalendarEvent event : msg.mActiveEvents.items) {
				Timber.d("active event: %s", event.title);
				event.isActive = true;
				updatedActiveCalendarEventsById.put(generateFullEventId(event), event);
				// Keyed by begin time, so when two active events share a start time only the last
				// one is kept in this map.
				updatedActiveCalendarEventsByBegin.put(event.begin.getTime(), event);
			}

			if (updatedActiveCalendarEventsByBegin.size() > 0) {
				mInActiveEvent = true;
			} else {
				mInActiveEvent = false;
			}
			mLatestActiveCalendarEventsById = updatedActiveCalendarEventsById;
			mLatestActiveCalendarEventsByBegin = updatedActiveCalendarEventsByBegin;
			// The message is posted sticky, so a subscriber that registers later still receives
			// the latest update.
			mBus.postSticky(new MessageCalendarUpdated());
		}
	}

	/**
	 * Keys in the tracker maps are full event ids ("deviceId:calId|instanceId"), the same keys as
	 * the active-events map.
	 */
	public void processNotifications()
	{
		Timber.d("NOTIFICATION processing");
		// Keys are gathered here and removed after each loop. Removing entries while iterating a
		// keySet would throw ConcurrentModificationException.
		ArrayList<String> toRemove = new ArrayList<>();
		Date currentDT = new Date(System.currentTimeMillis());

		for (String eventId : mOngoingEvents.keySet()) {
			if (!mLatestActiveCalendarEventsById.containsKey(eventId)) {
				Timber.d("NOTIFICATION REMOVING from ongoing: %s", mOngoingEvents.get(eventId).mEvent.title);
				toRemove.add(eventId);
				continue;
			}

			if (mOngoingEvents.get(eventId).mEvent.displayEnd().before(currentDT)) {
				toRemove.add(eventId);
				Timber.d("NOTIFICATION MOVING from ongoing to late: %s", mOngoingEvents.get(eventId).mEvent.title);
				// The same tracker object moves to late, so its midwayNotified flag carries over.
				mLateEvents.put(eventId, mOngoingEvents.get(eventId));
			}
		}

		for (String eventId : toRemove) {
			mOngoingEvents.remove(eventId);
		}

		toRemove.clear();

		for (String eventId : mLateEvents.keySet()) {
			if (!mLatestActiveCalendarEventsById.containsKey(eventId)) {
				Timber.d("NOTIFICATION REMOVING from late: %s", mLateEvents.get(eventId).mEvent.title);
				toRemove.add(eventId);
			}
		}

		for (String eventId : toRemove) {
			mLateEvents.remove(eventId);
		}

		toRemove.clear();

		// Every active event gets a tracker in exactly one map, chosen by whether displayEnd has
		// passed. Existing trackers are never replaced, so their notified flags persist across
		// calls.
		for (String eventId : mLatestActiveCalendarEventsById.keySet()) {
			Model.CalendarEvent event = mLatestActiveCalendarEventsById.get(eventId);
			CalendarNotificationTracker trackedEvent = new CalendarNotificationTracker();
			trackedEvent.mEvent = event;

			if (event.displayEnd().before(currentDT)) {
				if (!mLateEvents.containsKey(event.fullEventId)) {
					Timber.d("NOTIFICATION ADDING to late: %s", event.title);
					mLateEvents.put(event.fullEventId, trackedEvent);
				}
			} else {
				if (!mOngoingEvents.containsKey(event.fullEventId)) {
					Timber.d("NOTIFICATION ADDING to ongoing: %s", event.title);
					mOngoingEvents.put(event.fullEventId, trackedEvent);
				}
			}
		}

		boolean issueNewMidwayNotification = false;

		if (mOngoingEvents.size() == 0) {
			Timber.d("NOTIFICATION NO ONGOING EVENTS");
			clearOngoingNotification();
		} else {
			for (String eventId : mOngoingEvents.keySet()) {
				CalendarNotificationTracker val = mOngoingEvents.get(eventId);
				// The midpoint is begin plus half the duration. For example, 10:00–11:00 gives
				// 10:30. Each tracker fires once after that point.
				long middle = ((val.mEvent.displayEnd().getTime() - val.mEvent.displayBegin().getTime()) / 2) + val.mEvent.displayBegin().getTime();
				Timber.d("NOTIFICATION CHECKING MIDDLE: %d, %d %d %d", val.mEvent.displayBegin().getTime(), val.mEvent.displayEnd().getTime(), middle, currentDT.getTime());

				if (!val.midwayNotified && (middle < currentDT.getTime())) {
					Timber.d("NOTIFICATION SHOULD NOTIFY MIDDLE!!!!");
					issueNewMidwayNotification = true;
					val.midwayNotified = true;
				}
			}
		}
		// Any number of newly crossed midpoints produce one notification, which replaces the
		// previous one.
		if (issueNewMidwayNotification) {
			clearOngoingNotification();
			newOngoingNotification();
		}

		boolean issueNewLateNotification = false;
		if (mLateEvents.size() == 0) {
			Timber.d("NOTIFICATION NO LATE EVENTS");
			clearLateNotification();
		} else {
			for (String eventId : mLateEvents.keySet()) {
				CalendarNotificationTracker val = mLateEvents.get(eventId);
				Timber.d("NOTIFICATION CHECKING LATE: %s, %s %d %d", ArcAngel.formattedDateTime("yyyy-MM-dd h:mm:ss a", val.mEvent.end), ArcAngel.formattedDateTime("yyyy-MM-dd h:mm:ss a", currentDT), val.mEvent.end.getTime(), currentDT.getTime());

				if (!val.endNotified && val.mEvent.displayEnd().before(currentDT)) {
					Timber.d("NOTIFICATION SHOULD NOTIFY LATE!!!!");
					issueNewLateNotification = true;
					val.endNotified = true;
				}
			}
		}
		// A late notification also cancels the midway one, so at most one alert for an overdue
		// event stays visible.
		if (issueNewLateNotification) {
			clearOngoingNotification();
			clearLateNotification();
			newLateNotification();
		}

		Timber.d("processNotification exiting: %d %d\n\n", mOngoingEvents.size(), mLateEvents.size());
	}

	private void newOngoingNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mApp.getApplicationContext());

		builder.setSmallIcon(R.drawable.ic_action_arcangel);
		builder.setLargeIcon(BitmapFactory.decodeResource(mApp.getApplicationContext().getResources(), R.drawable.ic_action_arcangel));
		// Tapping the notification broadcasts the calendar action to ReceiverNotificationPress.
		// The different request codes in the two builders keep the midway and late PendingIntents
		// separate.
		Intent calendarIntent = new Intent(mApp, ReceiverNotificationPress.class);
		calendarIntent.setAction("com.tallabex.arcangel.notificationclick.CALENDAR");
		PendingIntent pendingCalendarIntent = PendingIntent.getBroadcast(mApp, 123567, calendarIntent, 0);
		// With auto-cancel, a tap dismisses the notification but mOngoingNotification keeps its
		// value. A later clear then cancels an id that is already gone, which has no effect.
		builder.setAutoCancel(true);
		builder.setContentTitle(mApp.getString(R.string.calendar_midway_notification_title));
		builder.setContentText(mApp.getString(R.string.calendar_midway_notification_text));
		builder.setOngoing(false);
		builder.setContentIntent(pendingCalendarIntent);
		builder.setLights(Color.RED, 333, 150);
		builder.setPriority(Notification.PRIORITY_MAX);
		builder.setTicker(mApp.getString(R.string.calendar_midway_ticker));
		builder.setVibrate(new long[]{SHORT_OFF, SHORT_ON, SHORT_OFF, SHORT_ON, SHORT_OFF, LONG_ON, SHORT_OFF, LONG_ON});
		builder.setWhen(System.currentTimeMillis());

		mOngoingNotification = builder.build();
		NotificationManager barNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		barNotificationManager.notify(ONGOING_NOTIFICATION_ID, mOngoingNotification);
	}

	private void newLateNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mApp.getApplicationContext());

		builder.setSmallIcon(R.drawable.ic_action_arcangel);
		builder.setLargeIcon(BitmapFactory.decodeResource(mApp.getApplicationContext().getResources(), R.drawable.ic_action_arcangel));
		Intent calendarIntent = new Intent(mApp, ReceiverNotificationPress.class);
		calendarIntent.setAction("com.tallabex.arcangel.notificationclick.CALENDAR");
		PendingIntent pendingCalendarIntent = PendingIntent.getBroadcast(mApp, 1235678, calendarIntent, 0);
		builder.setAutoCancel(true);
		builder.setContentTitle(mApp.getString(R.string.calendar_late_notification_title));
		builder.setContentText(mApp.getString(R.string.calendar_late_notification_text));
		builder.setOngoing(false);
		builder.setContentIntent(pendingCalendarIntent);
		builder.setLights(Color.RED, 333, 150);
		builder.setPriority(Notification.PRIORITY_MAX);
		builder.setTicker(mApp.getString(R.string.calendar_late_ticker));
		builder.setVibrate(new long[]{SHORT_OFF, SHORT_ON, SHORT_OFF, SHORT_ON, SHORT_OFF, LONG_ON, SHORT_OFF, LONG_ON});
		builder.setWhen(System.currentTimeMillis());

		mLateNotification = builder.build();
		NotificationManager barNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		barNotificationManager.notify(LATE_NOTIFICATION_ID, mLateNotification);
	}

	private void clearOngoingNotification()
	{
		if (mOngoingNotification != null) {
			NotificationManager barNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
			barNotificationManager.cancel(ONGOING_NOTIFICATION_ID);
			mOngoingNotification = null;
		}
	}

	private void clearLateNotification()
	{
		if (mLateNotification != null) {
			NotificationManager barNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
			barNotificationManager.cancel(LATE_NOTIFICATION_ID);
			mLateNotification = null;
		}
	}

	/**
	 * Wraps an active event with one-shot flags, so while an event stays tracked it raises at most
	 * one midway and one late notification.
	 */
	private class CalendarNotificationTracker
	{
		public Model.CalendarEvent mEvent;
		private boolean midwayNotified = false;
		private boolean endNotified = false;
	}

	public void initiateFutureProtectedEventUpdate()
	{
		mFutureInFlight = true;
		mApp.mApiClient.getFutureProtectedEvents();
	}

	public void onEventMainThread(Client.ApiMessageFutureProtectedEvent msg)
	{
		mFutureInFlight = false;
		// The upsert flag is cleared here, whether or not the response succeeded. This means a
		// failed fetch still lets a later upsert go out.
		mUpsertInFlight = false;
		if (msg.mSuccess) {
			HashMap<String, Model.CalendarEvent> updates = new HashMap<>();
			// The timestamp is stored before mergeEvents runs, so an upsert started by this merge
			// carries it.
			mLatestEventsFromServiceTimeStamp = msg.mFutureProtectedEvents.timeOfRequest;
			for (Model.CalendarEvent event : msg.mFutureProtectedEvents.protectedEvents) {
				event.isProtected = true;
				updates.put(generateFullEventId(event), event);
			}
			mLatestEventsFromService = updates;
			mergeEvents();
		}
	}

	private void mergeEvents()
	{
		Timber.d("merge events");
		ArrayList<Model.CalendarEvent> newMergedEventsForOtherDevices = new ArrayList<>();
		HashMap<String, Model.CalendarEvent> latestEventsFromServiceForDevice = new HashMap<>();

		for (Model.CalendarEvent event : mLatestEventsFromService.values()) {
			Timber.d("from service: " + event.title);
			// Partitions service events by device-id prefix. Only this device's events are
			// reconciled against local calendar data.
			if (event.nativeCalendarId.startsWith(mApp.mState.getDeviceId())) {
				latestEventsFromServiceForDevice.put(event.fullEventId, event);
			} else {
				newMergedEventsForOtherDevices.add(event);
			}
		}


		mLatestEventsForOtherDevices = newMergedEventsForOtherDevices;

		boolean dirty = false;

		ArrayList<String> removeFromLatestFromServiceForDevice = new ArrayList<>();

		// A protected event that no longer exists on the device is dropped. One whose fields
		// changed is replaced by the device copy, re-flagged as protected. Both cases mark the
		// merge dirty so the service gets corrected.
		for (String key : latestEventsFromServiceForDevice.keySet()) {
			if (!mLatestEventsFromDevice.containsKey(key)) {
				dirty = true;
				Timber.d("event from service being removed: %s", latestEventsFromServiceForDevice.get(key));
				removeFromLatestFromServiceForDevice.add(key);
			} else {
				if (eventsDiffer(latestEventsFromServiceForDevice.get(key), mLatestEventsFromDevice.get(key))) {
					Timber.d("event changed: %s", latestEventsFromServiceForDevice.get(key));
					dirty = true;
					Model.CalendarEvent replacement = mLatestEventsFromDevice.get(key);
					replacement.isProtected = true;
					latestEventsFromServiceForDevice.put(key, replacement);
				}
			}
		}

		for (String key : removeFromLatestFromServiceForDevice) {
			latestEventsFromServiceForDevice.remove(key);
		}

		String removalKey = null;
		String insertionKey = null;
		ArrayList<String> removeFromRemoval = new ArrayList<>();

		if (mRemovalSet.size() > 0) {
			// At most one pending removal is applied per merge, because of the break. Keys already
			// absent from the service list have taken effect, so they are dropped from
			// mRemovalSet.
			for (String key : mRemovalSet) {
				if (latestEventsFromServiceForDevice.containsKey(key)) {
					dirty = true;
					latestEventsFromServiceForDevice.remove(key);
					removalKey = key;
					break;
				} else {
					Timber.d("removal key not found in new update: " + key);
					removeFromRemoval.add(key);
					continue;
				}
			}
		}

		for (String key : removeFromRemoval) {
			mRemovalSet.remove(key);
		}

		HashMap<String, Model.CalendarEvent> latestUnprotectedEvents = new HashMap<>();
		for (String key : mLatestEventsFromDevice.keySet()) {
			Timber.d("from device:" + mLatestEventsFromDevice.get(key).title);
			// Any device event without a protected entry counts as unprotected.
			if (!latestEventsFromServiceForDevice.containsKey(key)) {
				latestUnprotectedEvents.put(key, mLatestEventsFromDevice.get(key));
			}
		}

		ArrayList<String> removeFromInsert = new ArrayList<>();

		// Insertions wait while a removal is being sent. Only the last matching key becomes
		// insertionKey, though every match is written into the protected map.
		if (removalKey == null && mInsertMap.size() > 0) {
			for (String key : mInsertMap.keySet()) {
				if (latestUnprotectedEvents.keySet().contains(key) || latestEventsFromServiceForDevice.keySet()
						.contains(key)) {
					insertionKey = key;
					dirty = true;
					latestEventsFromServiceForDevice.put(key, mInsertMap.get(key));
				}
			}
		}

		mLatestUnprotectedEvents = latestUnprotectedEvents;
		mLatestMergedProtectedEvents = latestEventsFromServiceForDevice;

		// A dirty merge posts no update here. The update comes from the clean merge after the
		// upsert round trip.
		if (dirty) {
			upsert(insertionKey, removalKey);
		} else {
			mBus.postSticky(new MessageCalendarUpdated());
		}
	}

	/**
	 * Compares only id, times, title, location and description (the device leaves the last three
	 * null when unset); attendees and the all-day flag are not checked.
	 */
	public boolean eventsDiffer(Model.CalendarEvent lhs, Model.CalendarEvent rhs)
	{
		return !(
				lhs.fullEventId.equals(rhs.fullEventId)
						&& lhs.begin.getTime() == rhs.begin.getTime()
						&& lhs.end.getTime() == rhs.end.getTime()
						&& TextUtils.equals(lhs.title, rhs.title)
						&& TextUtils.equals(lhs.eventLocation, rhs.eventLocation)
						&& TextUtils.equals(lhs.description, rhs.description)
		);
	}

	public boolean attendeesDiffer(ArrayList<Model.CalendarEventAttendee> lhs, ArrayList<Model.CalendarEventAttendee> rhs)
	{
		// The lists are compared position by position. The same attendees in a different order
		// count as differing.
		if (nullnessDiffers(lhs, rhs)) {
			return true;
		}

		if (lhs.size() != rhs.size()) {
			return true;
		}

		for (int i = 0; i < lhs.size(); i++) {
			if (attendeeDiffers(lhs.get(i), rhs.get(i))) {
				return true;
			}
		}

		return false;
	}

	public boolean attendeeDiffers(Model.CalendarEventAttendee lhs, Model.CalendarEventAttendee rhs)
	{
		return (nullnessDiffers(lhs, rhs)
				|| nullnessDiffers(lhs.name, rhs.name) || nullnessDiffers(lhs.email, rhs.email)
				|| lhs.status != rhs.status
		);
	}


	public boolean emergencyContactsDiffer(ArrayList<Model.CalendarEmergencyContact> lhs, ArrayList<Model.CalendarEmergencyContact> rhs)
	{
		// The contact lists are compared position by position. A difference in size or in any
		// single pair counts as differing.
		if (nullnessDiffers(lhs, rhs)) {
			return true;
		}

		if (lhs.size() != rhs.size()) {
			return true;
		}

		for (int i = 0; i < lhs.size(); i++) {
			if (emergencyContactDiffers(lhs.get(i), rhs.get(i))) {
				return true;
			}
		}

		return false;
	}

	public boolean emergencyContactDiffers(Model.CalendarEmergencyContact lhs, Model.CalendarEmergencyContact rhs)
	{
		return (
				nullnessDiffers(lhs.name, rhs.name)
						|| numbersDiffer(lhs.number, rhs.number)
		);
	}

	/**
	 * Nullness is checked first; two null numbers, or two null fields, count as equal.
	 */
	public boolean numbersDiffer(Model.Parts.Phonenumber lhs, Model.Parts.Phonenumber rhs)
	{
		return (nullnessDiffers(lhs, rhs)
				|| lhs != null && (nullnessDiffers(lhs.number, rhs.number)
				|| nullnessDiffers(lhs.countryCode, rhs.countryCode)
				|| !TextUtils.equals(lhs.number, rhs.number)
				|| !TextUtils.equals(lhs.countryCode, rhs.countryCode))
		);
	}


	/**
	 * True only when exactly one argument is null. Two nulls or two non-null values give false.
	 */
	public boolean nullnessDiffers(Object lhs, Object rhs)
	{
		return (
				(lhs == null && rhs != null)
						|| (lhs != null && rhs == null)
		);
	}

	/**
	 * For example, device id "D" and calendar 7 give "D:7".
	 */
	public String generateEventId(long calId)
	{
		return mApp.mState.getDeviceId() + ":" + calId;
	}

	;

	public String generateFullEventId(Model.CalendarEvent event)
	{
		// Writes the key into the event as well as returning it, for example "D:7|42". Later
		// lookups by event.fullEventId then agree with the map key.
		event.fullEventId = generateFullEventId(event.nativeCalendarId, event.nativeId);
		return event.fullEventId;
	}


	public String generateFullEventId(String nativeCalendarId, String nativeId)
	{
		return nativeCalendarId + "|" + nativeId;
	}

	public void onEventMainThread(Client.ApiMessageUpsertFutureProtectedEvents msg)
	{
		// On failure the pending insertion and removal stay queued, and the next merge replays
		// them.
		if (!msg.mSuccess) {
			Timber.d(msg.mError);
			Timber.d("Status code: " + msg.mStatusCode);
		} else {
			if (msg.mInsertionId != null) {
				Timber.d("successfully inserted: " + msg.mInsertionId);
				mInsertMap.remove(msg.mInsertionId);
			}

			if (msg.mRemovalId != null) {
				Timber.d("successfully removed: " + msg.mRemovalId);
				mRemovalSet.remove(msg.mRemovalId);
			}
		}

		// Both fetches run in either case. The future-protected response clears mUpsertInFlight
		// and triggers a fresh merge.
		initiateActiveEventUpdate();
		initiateFutureProtectedEventUpdate();
	}


	public HashMap<Long, Model.CalendarEvent> getEventsForDisplay()
	{
		// Keys are the fullEventId hash widened to long. Later loops overwrite earlier ones, so an
		// active event overrides an unprotected one, which overrides a protected one.
		HashMap<Long, Model.CalendarEvent> rtn = new HashMap<>();

		for (Model.CalendarEvent event : mLatestMergedProtectedEvents.values()) {
			rtn.put(new Long(event.fullEventId.hashCode()), event);
		}

		for (Model.CalendarEvent event : mLatestUnprotectedEvents.values()) {
			rtn.put(new Long(event.fullEventId.hashCode()), event);
		}

		for (Model.CalendarEvent event : mLatestActiveCalendarEventsById.values()) {
			rtn.put(new Long(event.fullEventId.hashCode()), event);
		}

		return rtn;
	}


	public static class MessageCalendarUpdated
	{
	}


	public boolean inActiveEvent()
	{
		return mInActiveEvent;
	}

	/**
	 * The flag stays true until the next successful active-events response recomputes it.
	 */
	public void setInActiveEvent()
	{
		mInActiveEvent = true;
	}

	public void ensureEventNotProtected(String key)
	{
		Timber.d("removing: " + key);
		// Only a key that is currently protected is acted on. The removal is removed locally at
		// once and also queued, so a skipped or failed upsert is reapplied by later merges.
		if (mLatestMergedProtectedEvents.keySet().contains(key)) {
			Timber.d("removing from mLatestMergedProtectedEvents");
			mLatestMergedProtectedEvents.remove(key);
			mRemovalSet.add(key);
			upsert(null, key);
		}
	}

	public void ensureEventProtected(Model.CalendarEvent event)
	{
		// The event's fullEventId must already be set, because it is the key in both maps.
		mLatestMergedProtectedEvents.put(event.fullEventId, event);
		mInsertMap.put(event.fullEventId, event);
		upsert(event.fullEventId, null);
	}

	private void upsert(String insertionId, String removalId)
	{
		// A skipped call loses nothing: pending insertions and removals stay queued, and the merge
		// after the next future-protected response sends them.
		if (mActiveInFlight || mFutureInFlight || mUpsertInFlight) {
			Timber.d(mActiveInFlight + " " + mFutureInFlight + " " + mUpsertInFlight);
			return;
		}

		Model.FutureProtectedEventsUpsert upsert = new Model.FutureProtectedEventsUpsert();
		// Cleared by the next future-protected response, which the upsert response starts.
		mUpsertInFlight = true;
		upsert.lastUpdateFromServer = mLatestEventsFromServiceTimeStamp;
		upsert.protectedEvents = new ArrayList<>();
		for (Model.CalendarEvent event : mLatestEventsForOtherDevices) {
			upsert.protectedEvents.add(event);
		}

		for (Model.CalendarEvent event : mLatestMergedProtectedEvents.values()) {
			upsert.protectedEvents.add(event);
		}

		// An empty list is flagged with clearAll rather than sent bare.
		if (upsert.protectedEvents.size() == 0) {
			upsert.clearAll = true;
		}

		mApp.mApiClient.upsertFutureProtectedEvents(upsert, insertionId, removalId);
	}
}
