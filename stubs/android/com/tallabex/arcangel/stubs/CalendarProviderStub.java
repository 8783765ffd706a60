// Stand-in for the device calendar (Android's calendar provider, authority
// CalendarContract.AUTHORITY "com.android.calendar", which Robolectric does not have). It answers
// queries on Calendars, Instances (content://com.android.calendar/instances/when/<begin>/<end>,
// the instances overlapping that time range) and Attendees from the rows it is given with
// addCalendar/addInstance/addAttendee. Selections of the form "(COL = ?) AND (COL = ?)" and a
// "COL [ASC|DESC]" sort order are honoured. Register it under Robolectric with
//   CalendarProviderStub calendar =
//       Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
package com.tallabex.arcangel.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

public class CalendarProviderStub extends ContentProvider {

    private final List<ContentValues> mCalendars = new ArrayList<ContentValues>();
    private final List<ContentValues> mInstances = new ArrayList<ContentValues>();
    private final List<ContentValues> mAttendees = new ArrayList<ContentValues>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Adds a calendar; its _id is in the returned row, which may be given more columns. */
    public synchronized ContentValues addCalendar(String accountName, String accountType, String ownerAccount,
                                                  String displayName) {
        ContentValues row = newRow(mCalendars);
        row.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        row.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
        row.put(CalendarContract.Calendars.OWNER_ACCOUNT, ownerAccount);
        row.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        return row;
    }

    /**
     * Adds one occurrence (begin/end in ms since the epoch) of event eventId in calendar
     * calendarId, in the default time zone, without attendee data. The instance gets its own _id;
     * the returned row may be given more columns (description, eventLocation, rrule, ...).
     */
    public synchronized ContentValues addInstance(long calendarId, long eventId, String title, long begin, long end) {
        ContentValues row = newRow(mInstances);
        row.put(CalendarContract.Instances.CALENDAR_ID, calendarId);
        row.put(CalendarContract.Instances.EVENT_ID, eventId);
        row.put(CalendarContract.Instances.TITLE, title);
        row.put(CalendarContract.Instances.BEGIN, begin);
        row.put(CalendarContract.Instances.END, end);
        row.put(CalendarContract.Instances.DTSTART, begin);
        row.put(CalendarContract.Instances.DTEND, end);
        row.put(CalendarContract.Instances.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        row.put(CalendarContract.Instances.ALL_DAY, 0);
        row.put(CalendarContract.Instances.HAS_ATTENDEE_DATA, 0);
        return row;
    }

    /** Adds an attendee of event eventId; status is one of CalendarContract.Attendees.ATTENDEE_STATUS_*. */
    public synchronized ContentValues addAttendee(long eventId, String name, String email, int status) {
        ContentValues row = newRow(mAttendees);
        row.put(CalendarContract.Attendees.EVENT_ID, eventId);
        row.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        row.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        row.put(CalendarContract.Attendees.ATTENDEE_STATUS, status);
        row.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
        row.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
        return row;
    }

    private ContentValues newRow(List<ContentValues> table) {
        ContentValues row = new ContentValues();
        row.put(CalendarContract.Calendars._ID, mNextId++);
        table.add(row);
        return row;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.isEmpty() ? "" : path.get(0);
        List<ContentValues> rows;
        if (table.equals("calendars")) {
            rows = mCalendars;
        } else if (table.equals("attendees")) {
            rows = mAttendees;
        } else if (table.equals("instances") && path.size() == 4 && path.get(1).equals("when")) {
            long from = Long.parseLong(path.get(2));
            long to = Long.parseLong(path.get(3));
            rows = new ArrayList<ContentValues>();
            // Each stored row counts as one occurrence and an rrule put on it is not expanded,
            // unlike Android's provider, which expands recurring events into the instances of the
            // range.
            for (ContentValues row : mInstances) {
                if (row.getAsLong(CalendarContract.Instances.BEGIN) <= to
                        && row.getAsLong(CalendarContract.Instances.END) >= from) {
                    rows.add(row);
                }
            }
        } else {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        List<ContentValues> matching = new ArrayList<ContentValues>();
        for (ContentValues row : rows) {
            if (matches(row, selection, selectionArgs)) {
                matching.add(row);
            }
        }
        if (sortOrder != null && sortOrder.trim().length() > 0) {
            sort(matching, sortOrder);
        }
        // With no projection the columns are those the matching rows hold, in name order, and none
        // when no row matches; Android's provider gives its full column set instead.
        if (projection == null) {
            TreeSet<String> columns = new TreeSet<String>();
            for (ContentValues row : matching) {
                columns.addAll(row.keySet());
            }
            projection = columns.toArray(new String[0]);
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : matching) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Takes "COL = ?" terms joined by AND, with any parentheses. */
    private static boolean matches(ContentValues row, String selection, String[] args) {
        if (selection == null || selection.trim().length() == 0) {
            return true;
        }
        // Only "COL = ?" terms joined by AND are understood, with values compared as text, and
        // other forms throw; Android's provider hands the selection to SQLite as a WHERE clause.
        String[] terms = selection.replace("(", " ").replace(")", " ").trim().split("(?i)\\s+AND\\s+");
        int arg = 0;
        for (String term : terms) {
            String[] sides = term.split("=");
            if (sides.length != 2 || !sides[1].trim().equals("?")) {
                throw new IllegalArgumentException("unsupported selection: " + selection);
            }
            Object actual = row.get(sides[0].trim());
            if (actual == null || !String.valueOf(actual).equals(args[arg++])) {
                return false;
            }
        }
        return true;
    }

    private static void sort(List<ContentValues> rows, String sortOrder) {
        // Only the first column of the sort order is used, where Android's provider passes the
        // whole ORDER BY clause to SQLite.
        String[] parts = sortOrder.trim().split("\\s+");
        final String column = parts[0];
        final int sign = (parts.length > 1 && parts[1].equalsIgnoreCase("DESC")) ? -1 : 1;
        Collections.sort(rows, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues lhs, ContentValues rhs) {
                Object a = lhs.get(column);
                Object b = rhs.get(column);
                int comp;
                if (a == null || b == null) {
                    comp = (a == null ? 0 : 1) - (b == null ? 0 : 1);
                } else if (a instanceof Number && b instanceof Number) {
                    comp = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
                } else {
                    comp = String.valueOf(a).compareTo(String.valueOf(b));
                }
                return sign * comp;
            }
        });
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes throw here, as do delete and update below, while Android's provider inserts,
        // deletes and updates rows on these calls.
        throw new UnsupportedOperationException("read-only stand-in; use addCalendar/addInstance/addAttendee");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
