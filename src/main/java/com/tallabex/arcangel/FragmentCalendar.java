/*
 * Shows calendar events in a WeekView and opens a detail dialog for a tapped event. WeekView calls
 * onMonthChange for each month it loads. That method takes the calendar manager's events, keeps
 * those that begin in the requested month, turns them into colored WeekViewEvents, and stores the
 * manager's whole map for click lookup. On resume the fragment registers on the bus and asks the
 * manager to refresh. A MessageCalendarUpdated then makes WeekView reload through onMonthChange.
 * setViewScale switches between 1, 3 and 7 visible days or scrolls to today.
 */
package com.tallabex.arcangel;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.tallabex.arcangel.apputil.CalendarManager;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class FragmentCalendar extends Fragment implements com.alamkanak.weekview.MonthLoader.MonthChangeListener, WeekView.EventClickListener, WeekView.EmptyViewLongPressListener {
    public static final String FRAGMENT_TAG = "calendar";
    public static final String INTENT_IDENTIFIER = "com.tallabex.arcangel.notificationclick.CALENDAR";

    // Event type values defining the kind of view to display, e.g., 1 day or 3 days.
    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;

    /**
     * Public scale codes for setViewScale; they are separate from the private TYPE_ values that
     * record the current layout.
     */
    public static final int CALENDAR_TODAY = 0;
    public static final int CALENDAR_3DAYS = 1;
    public static final int CALENDAR_7DAYS = 2;
    public static final int CALENDAR_DAY_VIEW = 4;

    private EventBus mBus = EventBus.getDefault();
    private WeekView mWeekView;
    private int x = 0;
    private View mRootView;
    private ArcAngel mApp;
    /**
     * Starts as the week type, so a CALENDAR_7DAYS request before any other scale changes nothing
     * and the layout's own settings stay.
     */
    private int mWeekViewType = TYPE_WEEK_VIEW;

    /**
     * Keyed by the manager's ids. Clicks look events up by WeekViewEvent id, which is
     * fullEventId.hashCode(), so a lookup succeeds only if the manager's keys are those hashes.
     */
    HashMap<Long, Model.CalendarEvent> mLatestEvents = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = (ArcAngel)getActivity().getApplication();
        mRootView = inflater.inflate(R.layout.fragment_calendar, container, false);

        // Get a reference for the week view in the layout.
        mWeekView = (WeekView) mRootView.findViewById(R.id.weekView);
        mWeekView.setDayBackgroundColor(getResources().getColor(R.color.arcangel_gray_lightest));
        mWeekView.setTodayBackgroundColor(getResources().getColor(R.color.arcangel_blue_medium));
        mWeekView.setTodayHeaderTextColor(getResources().getColor(R.color.arcangel_blue_medium));
        mWeekView.setHourSeparatorColor(getResources().getColor(R.color.arcangel_gray_dark));

        mWeekView.setMonthChangeListener(this);
        mWeekView.setOnEventClickListener(this);
        mWeekView.setEmptyViewLongPressListener(this);

        // Runs before the first load and switches the initial week type to three days, with an 8dp
        // gap and 12sp text.
        setViewScale(CALENDAR_3DAYS);
        // Scrolls to the current hour in the device's default time zone, whereas gotoNow uses
        // ArcAngel.timezoneAdjustedDateNow.
        mWeekView.goToHour(new Date(System.currentTimeMillis()).getHours());

        mWeekView.setOverlappingEventGap(4);

        return mRootView;
    }

    /**
     * Each layout branch only reconfigures when the type actually changes, so repeated calls do
     * nothing. CALENDAR_TODAY only scrolls, and unknown codes are ignored.
     */
    public void setViewScale(int scale) {
        Timber.d("view scale: " + scale);
        switch (scale) {
            case CALENDAR_TODAY:
                mWeekView.goToToday();
                break;
            case CALENDAR_3DAYS:
                Timber.d("3 day");
                if (mWeekViewType != TYPE_THREE_DAY_VIEW) {
                    mWeekViewType = TYPE_THREE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(3);

                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    // applyDimension scales sp to pixels with the display's scaledDensity. For
                    // example, 12sp at a scaledDensity of 2.0 gives 24.0, and the cast truncates
                    // that to 24 px.
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                }
                break;
            case CALENDAR_7DAYS:
                if (mWeekViewType != TYPE_WEEK_VIEW) {
                    mWeekViewType = TYPE_WEEK_VIEW;
                    mWeekView.setNumberOfVisibleDays(7);

                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                }
                break;
            case CALENDAR_DAY_VIEW:
                if (mWeekViewType != TYPE_DAY_VIEW) {
                    mWeekViewType = TYPE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(1);

                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                }
                break;
            default:
                break;
        }
    }

    private String getEventTitle(Calendar time) {
        return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH)+1, time.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {


        // Debug dump of the lookup map's keys and values before the lookup.
        for (Long key : mLatestEvents.keySet()) {
            Timber.d("key: " + key + "\tptr: " + mLatestEvents.get(key));
        }

        // The long id from WeekView autoboxes to the Long key type of the map.
        Model.CalendarEvent actualEvent = mLatestEvents.get(event.getId());
        // Posted sticky before startActivity, so the dialog gets it once it registers.
        mBus.postSticky(new DialogActivityCalendarEvent.MessageCalendarEventDialog(actualEvent));
        startActivity(new Intent(mApp.getApplicationContext(), DialogActivityCalendarEvent.class));
    }

    @Override
    public void onEmptyViewLongPress(Calendar calendar) {
        // A long press on an empty slot jumps back to the current day and hour.
        gotoNow();
    }

    public void gotoNow() {
        Date now = ArcAngel.timezoneAdjustedDateNow();
        mWeekView.goToToday();
        mWeekView.goToHour(now.getHours());
    }

    @Override
    public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {

        // Populate the week view with some events.
        List<WeekViewEvent> events = new ArrayList<>();
        // All events the manager currently has for display, across every month.
        HashMap<Long, Model.CalendarEvent> latestEvents = mApp.mCalendarManager.getEventsForDisplay();
        HashMap<Long, Model.CalendarEvent> thisMonthsEvents = new HashMap<>();

        for (Long eventKey : latestEvents.keySet()) {
            Model.CalendarEvent event = latestEvents.get(eventKey);
            // Date.getMonth() counts from 0 and getYear() counts from 1900, while WeekView passes
            // a 1-based month and a full year. So newMonth 3 matches getMonth() 2, and getYear()
            // must equal newYear minus 1900. Only the begin date is tested, so an event shows only
            // in the month it starts in.
            int month = event.displayBegin().getMonth();
            int year = event.displayBegin().getYear();
            if (year == newYear - 1900 && month == newMonth - 1) {
                thisMonthsEvents.put(eventKey, event);
            }
        }

        for (Model.CalendarEvent event : thisMonthsEvents.values()) {

            // Calendar.getInstance() uses the default time zone and locale, and both fields are
            // then overwritten with the event's display times.
            Calendar startTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            startTime.setTime(event.displayBegin());
            endTime.setTime(event.displayEnd());
            // The int hash widens to the long id that onEventClick uses as the map key.
            WeekViewEvent displayEvent = new WeekViewEvent(event.fullEventId.hashCode(), event.title, startTime, endTime);

            // Active takes precedence over protected; all other events get the light gray.
            if (event.isActive) {
                displayEvent.setColor(getResources().getColor(R.color.arcangel_warning_red));
            } else if (event.isProtected) {
                displayEvent.setColor(getResources().getColor(R.color.arcangel_blue_light));
            } else {
                displayEvent.setColor(getResources().getColor(R.color.arcangel_gray_light));
            }

            events.add(displayEvent);
        }

        // Keeps every event the manager returned, not only this month's, so clicks resolve for any
        // loaded month.
        mLatestEvents = latestEvents;
        // Asks the activity to rebuild its options menu after each load.
        getActivity().invalidateOptionsMenu();



        return events;
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.registerSticky(this);
        mApp.mCalendarManager.initiateFutureProtectedEventUpdate();
        mApp.mCalendarManager.initiateActiveEventUpdate();
        // The flag is saved before the notice is shown, so the notice appears only on the first
        // visit.
        if (!mApp.mState.calendarPreviouslyViewed()) {
            mApp.mState.calendarPreviouslyViewed(true);
            showCalendarNotice();
        }
    }

    @Override
    public void onPause() {
        mBus.unregister(this);
        super.onPause();
    }

    public void onEventMainThread(CalendarManager.MessageCalendarUpdated msg) {
        // Makes WeekView request its months again through onMonthChange, which picks up the
        // manager's current events.
        mWeekView.notifyDatasetChanged();
    }

    private void showCalendarNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.calendar_notice_message).setTitle(R.string.calendar_notice_title);

        builder.setPositiveButton(R.string.dialog_acknowledge, new DialogInterface.OnClickListener() {
            // The only button just dismisses the notice.
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
