package com.tallabex.arcangel.apputil;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.Sets;
import com.tallabex.arcangel.ActivityMain;
import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.FragmentCalendar;
import com.tallabex.arcangel.FragmentIncidentUpdate;
import com.tallabex.arcangel.FragmentIncidentUpdatePending;
import com.tallabex.arcangel.FragmentIncidents;
import com.tallabex.arcangel.FragmentNewsfeed;
import com.tallabex.arcangel.FragmentUsers;
import com.tallabex.arcangel.R;
import com.tallabex.arcangel.ReceiverNotificationPress;
import com.tallabex.arcangel.arcangelapi.Client.ApiMessageGetIncidentsSafezones;
import com.tallabex.arcangel.arcangelapi.Model.Entities_incident;
import com.tallabex.arcangel.arcangelapi.Model.Entities_incidentUpdate;
import com.tallabex.arcangel.arcangelapi.Model.Entities_perimeter;
import com.tallabex.arcangel.arcangelapi.Model.Entities_safezone;
import com.tallabex.arcangel.arcangelapi.Model.Entities_userLocation;
import com.tallabex.arcangel.arcangelapi.Model.Parts;
import com.tallabex.arcangel.arcangelapi.Model.PerimeterActiviation;
import com.tallabex.arcangel.nav.NavigationDrawerFragment;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

/**
 * Central store for incidents, safezones, perimeters and user locations from the latest successful
 * download. It also decides when the ongoing incident notification and the "all clear"
 * notification are posted. All handlers are onEventMainThread methods, so this state is only
 * changed on the main thread.
 */
public class IncidentManager {

    /**
     * Higher number means more severe. setPrimaryIncident and the colour choices rely on this
     * order, so new levels must keep it.
     */
    public static final int INCIDENT_NO_SEVERITY = 0;
    public static final int INCIDENT_LOW_SEVERITY = 1;
    public static final int INCIDENT_MEDIUM_SEVERITY = 2;
    public static final int INCIDENT_HIGH_SEVERITY = 3;

    /**
     * The incident card and the "all clear" notice use different IDs so they can be shown and
     * cancelled on their own. performWarning cancels the all-clear ID before it posts the card.
     */
    private static final int INCIDENT_NOTIFICATION_ID = 0;
    private static final int ALLCLEAR_NOTIFICATION_ID = 1;

    ArcAngel mApp;

    private EventBus mBus = EventBus.getDefault();

    /*
  The following members maintain all incident details in the IncidentManager
  mIncidents -- all Entities_incident objects from the latest update
  mSafezones -- all Entities_safezone objects from the latest update
  mUpdates -- Entities_incidentUpdate objects
  mIncidentCount -- the current known/tracked open incidents in the app
  mPrimaryIncidentKey -- key of the incident with the highest priority
   */
    public HashMap<String, Entities_incident> mIncidents = new HashMap<>();
    public HashMap<String, Entities_safezone> mSafezones = new HashMap<>();
    public HashMap<String, Entities_perimeter> mPerimeters = new HashMap<>();
    public HashMap<String, Entities_perimeter> mWouldBePerimeters = new HashMap<>();
    public HashMap<String, Entities_incidentUpdate> mUpdates = new HashMap<>();
    public HashMap<String, Entities_userLocation> mUserLocations = new HashMap<>();

    /*
  The following members handle status and display of notifications
  mPromptForStatus -- a best guess at whether the user needs to manually provide their status.
        Currently, this is determined strictly by whether the incident count increased
  mLastIncidentSeverity -- current maximum severity of any incident intersecting this device
  mNotificationManager -- a handle to the Android notification manager
  mNotificationBuilder
  mRemoteViews -- paired with mNotificaitonBuilder, this handles notifications that support buttons
  mNotification -- paired with mNotificationBuilder
  mLastIncidentWasPending -- used in updating notifications.  Tells us if the "all clear"
    notification should be skipped.
   */

    private boolean mPromptForStatus;
    private int mLastIncidentSeverity = INCIDENT_NO_SEVERITY;
    NotificationCompat.Builder mNotificationBuilder;
    private RemoteViews mRemoteViews;
    private Notification mNotification;
    private boolean mLastIncidentWasPending = false;

    private int mIncidentCount = 0;
    private String mPrimaryIncidentKey;

    public MapContents mMapContents;

    private NotificationManager mNotificationManager;
    private int mColorBlue;
    private int mColorYellow;
    private int mColorOrange;
    private int mColorRed;

    /*
    Set to true when the app starts without a visible notification.
     */
    public boolean mIgnoreNextUpdate = false;

    boolean mInManageablePerimeter = false;
    boolean mInManageableSafezone = false;
    boolean mInManageableIncident = false;

    HashMap<String,Entities_incidentUpdate> mUpdatesAwaitingApproval = new HashMap<>();

    int mUsersInIncidents = 0;
    int mSafeUsersInIncidents = 0;
    int mUnsafeUsersInIncidents = 0;
    int mUnknownUsersInIncidents = 0;

    public static class MessageZoom {
        public String mZoomTo;
        public MessageZoom(String zoomTo) {
            mZoomTo = zoomTo;
        }
    }

    /*
    notification buzz/vibration settings
     */
    private static final long SHORT_ON = 80;
    private static final long SHORT_OFF = 80;
    private static final long LONG_ON = 160;
    /**
     * Android vibration patterns start with an off delay and then alternate on and off. Here that
     * is wait 100 ms, then buzz 100 ms. Used when the card is re-posted after a safe or unsafe
     * press.
     */
    private static final long[] shortBuzz = { 100, 100 };

    public IncidentManager(ArcAngel app) {
        mApp = app;
        // Sticky registration also delivers the last sticky event of each handled type that was
        // posted before this object existed.
        mBus.registerSticky(this);

        mMapContents = new MapContents(app);
        mMapContents.initialize();

        Timber.e("CONSTRUCTOR");

        // capture the notification manager
        mNotificationManager = (NotificationManager)
                mApp.getSystemService(Activity.NOTIFICATION_SERVICE);

        // convenience bindings
        mColorBlue = mApp.getResources().getColor(R.color.arcangel_blue_medium);
        mColorYellow = mApp.getResources().getColor(R.color.arcangel_warning_yellow);
        mColorOrange = mApp.getResources().getColor(R.color.arcangel_warning_orange);
        mColorRed = mApp.getResources().getColor(R.color.arcangel_warning_red);

        // mIgnoreNextUpdate starts as true only when the saved state says no notification was
        // visible at startup.
        if (!mApp.mState.getNotificationVisible())
            mIgnoreNextUpdate = true;
    }

    /**
     * True only when there is at least one incident and the primary incident is not "pending".
     * With no primary key, primaryIncidentIsPending returns false.
     */
    public boolean inActiveIncident() {
        return (mIncidents != null && mIncidents.size() > 0 && !primaryIncidentIsPending());
    }

    /**
     * Result of getNewUpdateOrSafezone. Exactly one of these holds: isUpdate (and update is set),
     * isSafezone (and safezone is set), or removalsOnly (and the description, geohash and entity
     * fields stay unset).
     */
    private class NewUpdateOrSafezone {
        public boolean isUpdate; // if false, it's a new safezone
        public boolean isSafezone;
        public String finalGeoHash;
        public String description;
        Entities_incidentUpdate update;
        Entities_safezone safezone;
        // set when updates or safezones were only removed, none added
        public boolean removalsOnly = false;
    }

    /**
     * The cheap key-set comparisons run first. Once they pass, both maps have the same keys, so
     * the per-key lookups below always find an entry.
     */
    private boolean updateContainsDifferences(
            HashMap<String, Entities_incident> newIncidents,
            HashMap<String, Entities_safezone> newSafezones,
            HashMap<String, Entities_userLocation> newUserLocations
            ) {
        HashSet<String> oldIncidentKeys = new HashSet<>(mIncidents.keySet());
        HashSet<String> newIncidentKeys = new HashSet<>(newIncidents.keySet());
        if (!oldIncidentKeys.equals(newIncidentKeys))
            return true;

        HashSet<String> oldSafezoneKeys = new HashSet<>(mSafezones.keySet());
        HashSet<String> newSafezoneKeys = new HashSet<>(newSafezones.keySet());
        if (!oldSafezoneKeys.equals(newSafezoneKeys))
            return true;

        HashSet<String> oldUserLocationKeys = new HashSet<>(mUserLocations.keySet());
        HashSet<String> newUserLocationKeys = new HashSet<>(newUserLocations.keySet());
        if (!oldUserLocationKeys.equals(newUserLocationKeys))
            return true;

        // A changed updatedAt counts as a difference, whether it moved earlier or later. A null
        // updatedAt on either side would throw here.
        for (String incidentKey : mIncidents.keySet()) {
            Date oldUpdated = mIncidents.get(incidentKey).updatedAt;
            Date newUpdated = newIncidents.get(incidentKey).updatedAt;
            if (oldUpdated.compareTo(newUpdated) != 0)
                return true;
        }

        for (String szKey : mSafezones.keySet()) {
            Date oldUpdated = mSafezones.get(szKey).updatedAt;
            Date newUpdated = newSafezones.get(szKey).updatedAt;
            if (oldUpdated.compareTo(newUpdated) != 0)
                return true;
        }

        for (String userLocationKey : mUserLocations.keySet()) {
            long newGeohash = newUserLocations.get(userLocationKey).position.geohash();
            long oldGeohash = mUserLocations.get(userLocationKey).position.geohash();
            if (newGeohash != oldGeohash)
                return true;
        }

        return false;
    }

    /**
     * This method parses a new set of safezones and incidents (including their updates).
     * @param update Incident bundle sent from downlink service
     */
    public void onEventMainThread(ApiMessageGetIncidentsSafezones update) {

        // A failed download returns at once and leaves every map, counter and notification as it
        // was.
        if (update.mSuccess) {

            HashMap<String, Entities_incident> incomingIncidents = new HashMap<>();
            HashMap<String, Entities_safezone> incomingSafezones = new HashMap<>();
            HashMap<String, Entities_perimeter> incomingPerimeters = new HashMap<>();
            HashMap<String, Entities_incidentUpdate> incomingUpdates = new HashMap<>();
            HashMap<String, Entities_userLocation> incomingUserLocations = new HashMap<>();
            HashSet<String> manageableIncidents = new HashSet<>();
            // The firstResponderAdmin, siteAdmin and firstResponder lists all grant full
            // management, including clearing. The guard list only allows managing safezones and
            // updates.
            HashSet<String> guarderableIncidents = new HashSet<>();

            // save the previous incident map and safezone map for comparison below
            HashMap<String, Entities_incident> previousIncidents = mIncidents;
            // These keep references to the maps from before this update. The maps are replaced
            // below, not changed in place, so getNewUpdateOrSafezone can still compare old against
            // new.
            HashMap<String, Entities_safezone> previousSafezones = mSafezones;

            // only prompt if # of incidents goes up!
            int newIncidentCount = update.mEntities.incidents.size();
            // Only an increase sets the prompt flag. It stays set until promptedForStatus() is
            // called, and a decrease never clears it.
            if (newIncidentCount > mIncidentCount)
                mPromptForStatus = true;
            int oldIncidentCount = mIncidentCount;
            mIncidentCount = newIncidentCount;

            // get lists of incidents that we can manage
            if (update.mEntities.permissionMap != null) {
                if (update.mEntities.permissionMap.events != null) {
                    if (update.mEntities.permissionMap.events.firstResponderAdmin != null) {
                        for (String incident : update.mEntities.permissionMap.events.firstResponderAdmin)
                            manageableIncidents.add(incident);
                    }
                    if (update.mEntities.permissionMap.events.siteAdmin != null) {
                        for (String incident : update.mEntities.permissionMap.events.siteAdmin)
                            manageableIncidents.add(incident);
                    }
                    if (update.mEntities.permissionMap.events.guard != null) {
                        for (String incident : update.mEntities.permissionMap.events.guard)
                            guarderableIncidents.add(incident);
                    }
                    if (update.mEntities.permissionMap.events.firstResponder != null) {
                        for (String incident : update.mEntities.permissionMap.events.firstResponder)
                            manageableIncidents.add(incident);
                    }
                }
            }

            // we can determine if we are inside a manageable incident
            if (manageableIncidents.size() > 0)
                mInManageableIncident = true;
            else mInManageableIncident = false;

            // set up organizations with manageable safezones
            HashSet<String> manageableSafezoneOrgs = new HashSet<>();

            // Rebuilt on every download, so approved, rejected or deleted updates drop out without
            // any explicit removal.
            mUpdatesAwaitingApproval = new HashMap<>();

            // This loop must run before the safezone loop, because it fills
            // manageableSafezoneOrgs, and that set is what marks safezones as manageable.
            for (Entities_incident incident : update.mEntities.incidents) {
                incomingIncidents.put(incident.id, incident);

                // A superuser gets canClear on every incident, whatever the permission lists say.
                if (manageableIncidents.contains(incident.id) || mApp.mProfileManager.isSuperuser()) {
                    incident.canClear = true;
                    incident.canManageSafezonesAndUpdates = true;

                    // set for safezones in this organization to be manageable
                    manageableSafezoneOrgs.add(incident.organization);
                }
                else if (guarderableIncidents.contains(incident.id) || mApp.mProfileManager.isSuperuser()) {
                    incident.canManageSafezonesAndUpdates = true;

                    // set for safezones in this organization to be manageable
                    manageableSafezoneOrgs.add(incident.organization);
                }

                // if this is an active incident for us to manage, add all safezones and updates
                if (incident.canManageSafezonesAndUpdates || mApp.mProfileManager.isSuperuser()) {
                    // Only updates of incidents the user may manage get a parent id and canManage.
                    // An update counts as awaiting approval when both approvedBy and rejectedBy
                    // are null or empty.
                    for (Entities_incidentUpdate incomingUpdate : incident.updates) {
                        incomingUpdate.parentIncidentId = incident.id;
                        incomingUpdate.canManage = true;
                        // if this item has neither been approved nor rejected,
                        if ((incomingUpdate.approvedBy == null || incomingUpdate.approvedBy.equals(""))
                                && (incomingUpdate.rejectedBy == null || incomingUpdate.rejectedBy.equals("")))
                            mUpdatesAwaitingApproval.put(incomingUpdate.id, incomingUpdate);
                    }
                }
            }

            // Reset on every download so the flag only reflects the current set of safezones.
            mInManageableSafezone = false;
            for (Entities_safezone safezone : update.mEntities.safezones) {
                incomingSafezones.put(safezone.id, safezone);

                // if this is an organization we can manage safezones in, they are all added
                if (manageableSafezoneOrgs.contains(safezone.organizationId) || mApp.mProfileManager.isSuperuser()) {
                    safezone.canManage = true;
                    mInManageableSafezone = true;
                }
            }

            if (update.mEntities.userLocations != null) {
                for (Entities_userLocation userLocation : update.mEntities.userLocations) {
                    // Keyed by profileId. If the same profile appears twice, the later entry wins.
                    incomingUserLocations.put(userLocation.profileId, userLocation);
                }
            }

            // org-scoped safezones are always manageable
            if (update.mEntities.orgSafezones != null) {
                // These are added after the incident safezones. An org safezone with the same id
                // replaces the earlier entry and is always marked manageable.
                for (Entities_safezone safezone : update.mEntities.orgSafezones) {
                    incomingSafezones.put(safezone.id, safezone);
                    safezone.canManage = true;
                    mInManageableSafezone = true;
                }
            }

            // update the map shapes; true if any of them changed
            boolean shapesChanged = mMapContents.updateWith(update.mEntities);

            // This map is cleared in place, while mPerimeters is swapped for a new map below.
            // Callers holding the map from getWouldBeManageablePerimeters therefore see it emptied
            // and refilled.
            mWouldBePerimeters.clear();
            if (update.mEntities.orgPerimeters != null) {
                for (Entities_perimeter perimeter : update.mEntities.orgPerimeters) {
                    // Perimeters derived from an incident go only to mWouldBePerimeters. They can
                    // be marked inPerimeter, but they never set mInManageablePerimeter and are
                    // never triggered by triggerIncidentFromPerimeter.
                    if (!perimeter.derivedInIncident)
                        incomingPerimeters.put(perimeter.id, perimeter);
                    else mWouldBePerimeters.put(perimeter.id, perimeter);
                }
            }

            mInManageablePerimeter = false;
            if (update.mEntities.inPerimeters != null) {
                for (String inPerimeterId : update.mEntities.inPerimeters) {
                    if (incomingPerimeters.containsKey(inPerimeterId)) {
                        incomingPerimeters.get(inPerimeterId).inPerimeter = true;
                        mInManageablePerimeter = true;
                    }
                    if (mWouldBePerimeters.containsKey(inPerimeterId))
                        mWouldBePerimeters.get(inPerimeterId).inPerimeter = true;
                }
            }



            // add the new data to our in-app storage
            mIncidents = incomingIncidents;
            mSafezones = incomingSafezones;
            mPerimeters = incomingPerimeters;
            mUpdates = incomingUpdates;
            mUserLocations = incomingUserLocations;

            // This must run after mIncidents is replaced. mIncidentCount was already set from the
            // same download, so the count and the map agree here.
            setPrimaryIncident();

            // The screens are refreshed only when the map shapes changed. A download with
            // identical shapes posts nothing.
            if (shapesChanged) {
                mBus.postSticky(new MessageIncidentChange());
                mBus.post(new NavigationDrawerFragment.MessageRefreshNavigationMenu());
                mBus.post(new FragmentIncidentUpdatePending.MsgIncidentUpdatePendingView());
                mBus.post(new FragmentIncidents.MessageFragmentIncidents());
                mBus.post(new FragmentIncidentUpdate.MessageFragmentIncidentUpdate());
                mBus.post(new FragmentUsers.MessageUserTab());
            }

            // Only the step from some incidents to none clears the card and the user status.
            // Repeated empty downloads do nothing more.
            if (mIncidentCount == 0 && oldIncidentCount != 0) {
                Timber.d("count 0");
                Timber.d("CANCELLING NOTIFICATION");
                // clear the current notification
                mNotificationManager.cancel(INCIDENT_NOTIFICATION_ID);
                mLastIncidentSeverity = INCIDENT_NO_SEVERITY;
                mApp.mState.setNotificationVisible(false);
                mApp.mState.setUserStatus("unknown");
                mIgnoreNextUpdate = false;
                // below method will perform the "all clear" notification if needed
                notifyAllClear();
            }

            else if (shapesChanged && mIncidentCount > 0) {
				/*
				Take a best guess as to the new severity and
                compare to the old.
                */
                // if the number of incidents changed, fire the prompt
                int severity = getPrimaryIncidentSeverity();

                // Apart from the drop to zero, no warning is raised unless shapesChanged is true and
                // an incident remains. In that case the checks run in this order: incident count
                // changed, then severity changed, then added or removed updates and safezones.
                if (mIncidentCount != oldIncidentCount) {
                    performWarning(null);
                }
                // if there's change in severity
                else if (severity != mLastIncidentSeverity) {
                    Timber.d("calling performWarning()");
                    performWarning(null);
                } else {
                    // without a severity change, warn only about new or removed updates and safezones
                    NewUpdateOrSafezone newUpdateOrSafezone = getNewUpdateOrSafezone(previousIncidents, previousSafezones);
                    // Null means no official update or safezone was added or removed, so nothing
                    // is shown.
                    if (newUpdateOrSafezone != null)
                        performWarning(newUpdateOrSafezone);
                }
            }

            // These counters are rebuilt from scratch on each download. Any status other than
            // "safe" or "unsafe" counts as unknown.
            mUsersInIncidents = 0;
            mSafeUsersInIncidents = 0;
            mUnknownUsersInIncidents = 0;
            mUnsafeUsersInIncidents = 0;

            for (Entities_userLocation userLoc : mUserLocations.values()) {
                mUsersInIncidents++;
                if (userLoc.status.equals("safe"))
                    mSafeUsersInIncidents++;
                else if (userLoc.status.equals("unsafe"))
                    mUnsafeUsersInIncidents++;
                else mUnknownUsersInIncidents++;
            }
        }
    }

    /**
     * Priority order: an added official update, then an added safezone, then removals only. With
     * nothing added or removed it returns null. Among several added items, the newest createdAt
     * wins, and on a tie the first one met in the hash iteration stays.
     */
    private NewUpdateOrSafezone getNewUpdateOrSafezone(HashMap<String, Entities_incident> oldIncidents,
                                                       HashMap<String, Entities_safezone> oldSafezones) {
        NewUpdateOrSafezone rtn = new NewUpdateOrSafezone();

        Timber.d("in getNewUpdateOrSafezone");

        // get the safezones that were created and updated from the last incident update:
        // compare old and new safezones and old and new update
        //      old n (newSafezones)^c == safezones present before, but not now
        //      new n (oldSafezones)^c == safezones now, but not before
        HashMap<String, Entities_incidentUpdate> oldUpdates = getOfficialUpdates(oldIncidents);
        HashMap<String, Entities_incidentUpdate> newUpdates = getOfficialUpdates(mIncidents);
        // Sets.difference returns live views of the key sets. They are read right away, before any
        // map changes.
        Set<String> addedUpdateKeys = Sets.difference(newUpdates.keySet(), oldUpdates.keySet());
        Set<String> removedUpdateKeys = Sets.difference(oldUpdates.keySet(), newUpdates.keySet());
        Set<String> addedSafezoneKeys = Sets.difference(mSafezones.keySet(), oldSafezones.keySet());
        Set<String> removedSafezoneKeys = Sets.difference(oldSafezones.keySet(), mSafezones.keySet());

        Timber.d("oldUpdates: %d\n" +
                "newUpdates: %d\n" +
                "addedUpdateKyes: %d\n" +
                "removedUpdateKeys: %d\n" +
                "oldSafezones: %d\n" +
                "newSafezones: %d\n" +
                "addedSafezoneKeys: %d\n" +
                "removedSafezoneKeys: %d",
                oldUpdates.size(),
                newUpdates.size(),
                addedUpdateKeys.size(),
                removedUpdateKeys.size(),
                oldSafezones.size(),
                mSafezones.size(),
                addedSafezoneKeys.size(),
                removedSafezoneKeys.size()
        );


        // if there's a new Incident update, get the most recent and return it as rtn
        if (addedUpdateKeys.size() > 0) {
            Timber.d("have update");

            rtn.isUpdate = true;
            rtn.isSafezone = false;

            Entities_incidentUpdate newestUpdate = null;
            for (String key : addedUpdateKeys) {
                Entities_incidentUpdate currentUpdate = newUpdates.get(key);
                if (newestUpdate == null)
                    newestUpdate = currentUpdate;
                else if (currentUpdate.createdAt.after(newestUpdate.createdAt))
                    newestUpdate = currentUpdate;
            }

            rtn.description = newestUpdate.description;
            rtn.finalGeoHash = newestUpdate.finalGeoHash;
            rtn.update = newestUpdate;
        }
        // else if there's a new Safezone, get the most recent and return it as rtn
        else if (addedSafezoneKeys.size() > 0) {
            Timber.d("have safezone");

            rtn.isUpdate = false;
            rtn.isSafezone = true;

            Entities_safezone newestSafezone = null;
            for (String key : addedSafezoneKeys) {
                Entities_safezone currentSafezone = mSafezones.get(key);
                if (newestSafezone == null)
                    newestSafezone = currentSafezone;
                else if (currentSafezone.createdAt.after(newestSafezone.createdAt))
                    newestSafezone = currentSafezone;
            }

            // For a safezone labelled "Gym" with description "North door", the text is "Gym: North
            // door".
            rtn.description = newestSafezone.label + ": " + newestSafezone.description;
            rtn.finalGeoHash = newestSafezone.finalGeoHash;
            rtn.safezone = newestSafezone;
        }
        else if (removedSafezoneKeys.size() > 0 || removedUpdateKeys.size() > 0) {
            Timber.d("have removal");

            rtn.removalsOnly = true;
        }

        else rtn = null;

        return rtn;
    }

    /**
     * Returns all official updates of active incidents as a indexable list, the index made up of the incident_key + update_key
     */
    private HashMap<String, Entities_incidentUpdate> getOfficialUpdates(HashMap<String, Entities_incident> incidents) {
        // Keys join the incident key and the update id. For example, incident "i1" with update
        // "u7" gives "i1u7".
        HashMap<String, Entities_incidentUpdate> rtn = new HashMap<>();
        for (String incidentKey : incidents.keySet()) {
            Entities_incident incident = incidents.get(incidentKey);
            // Only active incidents count. An incident that turns from active to pending therefore
            // makes its official updates look removed.
            if (incident.status.equals("active")) {
                for (Entities_incidentUpdate update : incident.updates)
                    if (update.officialUpdate)
                        rtn.put(incidentKey + update.id, update);
            }
        }

        return rtn;
    }

    /**
     * Play an 'All clear' notification.  This performs no work in the event the last incident
     * was "pending"
     */
    private void notifyAllClear() {

		// don't perform an "all clear" notification if the last incident
        // was pending.
        if (!mLastIncidentWasPending) {
            // Prepare content needed for the android notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mApp.getApplicationContext());

            // Small disruption style
            builder.setSmallIcon(R.drawable.ic_action_arcangel);
            builder.setLargeIcon(BitmapFactory.decodeResource(mApp.getApplicationContext().getResources(), R.drawable.ic_action_arcangel));
            builder.setAutoCancel(true);
            builder.setContentTitle(mApp.getString(R.string.allclear_notification_title));
            builder.setContentText(mApp.getString(R.string.allclear_notification_text));
            builder.setOngoing(false);
            // ARGB opaque red, lit 333 ms and dark 150 ms in turn, on devices that have a
            // notification light.
            builder.setLights(Color.RED, 333, 150);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setTicker(mApp.getString(R.string.allclear_notification_ticker));
            // Wait 80, buzz 80, wait 80, buzz 80, wait 80, buzz 160, wait 80, buzz 160. That is
            // 800 ms in total. performWarning uses the same pattern.
            builder.setVibrate(new long[]{SHORT_ON, SHORT_OFF, SHORT_ON, SHORT_OFF, SHORT_ON, LONG_ON, SHORT_ON, LONG_ON});
            builder.setWhen(System.currentTimeMillis());

            Notification allClearNotification = builder.build();

            mNotificationManager.notify(ALLCLEAR_NOTIFICATION_ID, allClearNotification);
        }
    }

    /**
     * This method is responsible for displaying a notification in the Android
     * Notification Bar.
     * @param newUpdateOrSafezone Update or safezone or null if there's no update or safezone.
     */
    private void performWarning(NewUpdateOrSafezone newUpdateOrSafezone) {

        // do nothing if the incident is pending approval.
        if (primaryIncidentIsPending()) {
            // While the primary incident is pending, nothing is posted and mLastIncidentSeverity
            // is left alone. So a later notifyAllClear is skipped, and the next severity check
            // still compares against the old value.
            mLastIncidentWasPending = true;
        } else {

            mLastIncidentWasPending = false;

            // clear the "all clear" notification
            mNotificationManager.cancel(ALLCLEAR_NOTIFICATION_ID);

            // mPrimaryIncidentKey must point to an entry here. Callers only reach this point with
            // mIncidentCount > 0, after setPrimaryIncident has run.
            Entities_incident primaryIncident = mIncidents.get(mPrimaryIncidentKey);

            // variables needed for the remote view
            RemoteViews rvs = new RemoteViews(mApp.getPackageName(), R.layout.notification_incident);
            // 12-hour clock with an AM/PM marker, formatted in the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss a");
            long[] vibrationPattern = new long[]{SHORT_ON, SHORT_OFF, SHORT_ON, SHORT_OFF, SHORT_ON, LONG_ON, SHORT_ON, LONG_ON};

            // set up the remote view
            rvs.setTextViewText(R.id.notice_update_status_text_title, primaryIncident.label);
            if (newUpdateOrSafezone != null) {
                // set style for all modes/updates removed
                if (newUpdateOrSafezone.removalsOnly) {
                    rvs.setTextViewText(R.id.notice_update_status_content,
                            mApp.getApplicationContext().getString(R.string.incident_sz_update_change));
                }
                // set the style for a new update
                else if (newUpdateOrSafezone.isUpdate) {

                    rvs.setTextViewText(R.id.notice_update_status_content,
                            mApp.getApplicationContext().getString(R.string.incident_new_update) + newUpdateOrSafezone.description);

                    // update the bottom navigation indicator
                    ActivityMain.MessageBottomDrawer msg = new ActivityMain.MessageBottomDrawer();
                    // The sticky post lets an activity that registers later still get the latest
                    // one.
                    msg.type = ActivityMain.MessageBottomDrawer.UPDATE;
                    msg.update = newUpdateOrSafezone.update;
                    mBus.postSticky(msg);

                }
                // set the style for a new safezone
                else {
                    rvs.setTextViewText(R.id.notice_update_status_content,
                            mApp.getApplicationContext().getString(R.string.incident_new_sz) + newUpdateOrSafezone.description);

                    // update the bottom navigation indicator
                    ActivityMain.MessageBottomDrawer msg = new ActivityMain.MessageBottomDrawer();
                    msg.type = ActivityMain.MessageBottomDrawer.SAFEZONE;
                    msg.safezone = newUpdateOrSafezone.safezone;
                    mBus.postSticky(msg);
                }
            }
            // if there's no update or safezone, display the regular text
            else
                rvs.setTextViewText(R.id.notice_update_status_content, primaryIncident.description);

            // set the time in the notification
            rvs.setTextViewText(R.id.notice_update_status_time, dateFormat.format(primaryIncident.updatedAt));

            String messageBuffer;
            // Chooses the singular or plural suffix string. Zero and counts above one both use the
            // plural form.
            if (mIncidentCount == 1)
                messageBuffer = mIncidentCount + " " +
                        mApp.getApplicationContext().getString(R.string.notification_incident_count_suffix_singular);
            else
                messageBuffer = mIncidentCount + " " +
                        mApp.getApplicationContext().getString(R.string.notification_incident_count_suffix);
            rvs.setTextViewText(R.id.notice_incident_total, messageBuffer);

			/*
			 * Set the incident severity of either red, orange, or yellow,
			 * depending upon the incident's severity.
			 */
            int incidentSeverity = getIncidentSeverity(primaryIncident);
            mLastIncidentSeverity = incidentSeverity;
            // A severity of zero leaves the colour strips as the layout defines them.
            if (incidentSeverity == INCIDENT_HIGH_SEVERITY) {
                rvs.setInt(R.id.notice_color_left, "setBackgroundResource", R.color.arcangel_warning_red);
                rvs.setInt(R.id.notice_color_right, "setBackgroundResource", R.color.arcangel_warning_red);
            }
            if (incidentSeverity == INCIDENT_MEDIUM_SEVERITY) {
                mLastIncidentSeverity = INCIDENT_MEDIUM_SEVERITY;
                rvs.setInt(R.id.notice_color_left, "setBackgroundResource", R.color.arcangel_warning_orange);
                rvs.setInt(R.id.notice_color_right, "setBackgroundResource", R.color.arcangel_warning_orange);
            }
            if (incidentSeverity == INCIDENT_LOW_SEVERITY) {
                mLastIncidentSeverity = INCIDENT_LOW_SEVERITY;
                rvs.setInt(R.id.notice_color_left, "setBackgroundResource", R.color.arcangel_warning_yellow);
                rvs.setInt(R.id.notice_color_right, "setBackgroundResource", R.color.arcangel_warning_yellow);
            }

            // Prepare click intents
            Intent safeIntent = new Intent(mApp, ReceiverNotificationPress.class);
            safeIntent.setAction("com.tallabex.arcangel.notificationclick.SAFE");
            // Each button gets its own request code and action. With flags 0, an existing matching
            // PendingIntent is reused rather than replaced.
            PendingIntent pendingSafeIntent = PendingIntent.getBroadcast(mApp, 123, safeIntent, 0);
            Intent unsafeIntent = new Intent(mApp, ReceiverNotificationPress.class);
            unsafeIntent.setAction("com.tallabex.arcangel.notificationclick.UNSAFE");
            PendingIntent pendingUnsafeIntent = PendingIntent.getBroadcast(mApp, 1234, unsafeIntent, 0);
            Intent mapIntent = new Intent(mApp, ReceiverNotificationPress.class);
            mapIntent.setAction("com.tallabex.arcangel.notificationclick.MAP");
            PendingIntent pendingMapIntent = PendingIntent.getBroadcast(mApp, 1235, mapIntent, 0);
            rvs.setOnClickPendingIntent(R.id.notice_update_status_yes, pendingSafeIntent);
            rvs.setOnClickPendingIntent(R.id.notice_update_status_no, pendingUnsafeIntent);
            // The current status picks the tick to show. With neither "safe" nor "unsafe", both
            // indicators are GONE.
            if (mApp.mProfileManager.getUserStatus().equals("unsafe")) {
                rvs.setViewVisibility(R.id.notice_update_status_no_indicator, View.VISIBLE);
                rvs.setViewVisibility(R.id.notice_update_status_yes_indicator, View.INVISIBLE);
            } else if (mApp.mProfileManager.getUserStatus().equals("safe")) {
                rvs.setViewVisibility(R.id.notice_update_status_no_indicator, View.INVISIBLE);
                rvs.setViewVisibility(R.id.notice_update_status_yes_indicator, View.VISIBLE);
            } else {
                rvs.setViewVisibility(R.id.notice_update_status_no_indicator, View.GONE);
                rvs.setViewVisibility(R.id.notice_update_status_yes_indicator, View.GONE);
            }

			/*
			 * Prepare content needed for the android notification
			 */
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mApp.getApplicationContext());
            // Large disruption style
            builder.setLargeIcon(BitmapFactory.decodeResource(mApp.getApplicationContext().getResources(), R.drawable.ic_launcher));
            builder.setSmallIcon(R.drawable.ic_action_arcangel);
            builder.setContentTitle(mApp.getString(R.string.incidents));
            builder.setContentText(messageBuffer);
            // An ongoing, non-auto-cancel card stays until the incident count drops to zero and it
            // is cancelled on purpose.
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setContentIntent(pendingMapIntent);
            builder.setLights(Color.RED, 333, 150);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setTicker(mIncidents.get(mPrimaryIncidentKey).label);
            builder.setWhen(System.currentTimeMillis());
            builder.setVibrate(vibrationPattern);

            mNotificationBuilder = builder;
            mRemoteViews = rvs;
            // The builder, the remote views and the built notification are kept so that button
            // presses can change the views and re-post the same notification.
            mNotification = builder.build();
            // the expanded notification uses the custom remote view
            mNotification.bigContentView = rvs;

            // tell the phone to zoom to the incident's location
            mBus.postSticky(new MessageZoom(mIncidents.get(mPrimaryIncidentKey).finalGeoHash));

            // bring the app to the foreground
            Intent intent = new Intent(mApp, ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
            // context, not from an activity.
            mApp.startActivity(intent);

            // Set after build() so it overrides anything the builder set, before the notification
            // is posted.
            mNotification.sound = null;
            // launch the interactive incident card
            mNotificationManager.notify(INCIDENT_NOTIFICATION_ID, mNotification);

            // update the application state to include that the notification is active
            mApp.mState.setNotificationVisible(true);
        }
    }

    /**
     * Called via event bus when the device moves (and a location
     * update is needed).  Re-evaluates the primary incident and warns on a severity change.
     */
    public void onEventMainThread(Location location) {
        // The primary incident can change with the device position, because severity depends on
        // which geometry contains the user.
        setPrimaryIncident();

        // Only a severity change warns here. Changes in count, updates and safezones are handled
        // by the download handler.
        if (mIncidentCount > 0) {
            // if there's change in severity, fire the notification
            int severity = getPrimaryIncidentSeverity();
            if (severity != mLastIncidentSeverity) {
                Timber.d("calling performWarning()");
                performWarning(null);
            }
        }
        // if there is no primary incident, dump last incident severity back to "no severity"
        else {
            mLastIncidentSeverity = INCIDENT_NO_SEVERITY;
        }
    }

    public int getAffectedUsersCount() { return mUsersInIncidents; }
    public int getSafeUsersCount() { return mSafeUsersInIncidents; }
    public int getUnknownUsersCount() { return mUnknownUsersInIncidents; }
    public int getUnsafeUsersCount() { return mUnsafeUsersInIncidents; }

    /**
     * Returns whether the user should be prompted to provide their status.  Currently,
     * this is based strictly upon whether the number of incidents increased.
     *
     * @return Boolean value indicating if user should be prompted for status
     */
    public boolean promptForStatus() {
        return mPromptForStatus;
    }

    /**
     * Called when user has been prompted for status to reset the private flag indicating user should be prompted.
     */
    public void promptedForStatus() {
        // Clears the flag set when the incident count rose. Nothing else resets it.
        mPromptForStatus = false;
    }

    public int getIncidentReportCount() {
        // Counts every update of every incident, whether official, approved or pending.
        if (mIncidents == null)
            return 0;
        else {
            int rtn = 0;
            for (String incidentId : mIncidents.keySet()) {
                Entities_incident iterIncident = mIncidents.get(incidentId);
                for (Entities_incidentUpdate update : iterIncident.updates)
                    rtn++;
            }
            return rtn;
        }
    }

    /**
     * Tracks whether the primary incident is pending.  This is to avoid issuing any notification on pending items
     *
     * @return boolean indicating whether primary incident is pending
     */
    public boolean primaryIncidentIsPending() {
        // Returns false, and never throws, when there is no primary key.
        return (mPrimaryIncidentKey != null && mIncidents.get(mPrimaryIncidentKey).status.equals("pending"));
    }

    /**
     * Method that returns an int (int value of color) based on how
     * severe an incident notification is.
     *
     * @return int Severity
     */
    public int getCurrentColor() {
        // Blue when there are no incidents, when the primary incident is pending, or when the user
        // is outside all of its geometries.
        if (mIncidentCount == 0 || primaryIncidentIsPending())
            return mColorBlue;
        else {
            int severity = getPrimaryIncidentSeverity();
            if (severity == INCIDENT_HIGH_SEVERITY)
                return mColorRed;
            if (severity == INCIDENT_MEDIUM_SEVERITY)
                return mColorOrange;
            if (severity == INCIDENT_LOW_SEVERITY)
                return mColorYellow;
            else return mColorBlue;
        }

    }

    /**
     * @return Returns count of open incidents, or 0 if there are none
     */
    public int getIncidentCount() { return (mIncidents == null) ? 0 : mIncidents.size(); }

    /**
     * Converts the string severity to an integer value
     */
    private int incidentSeverityToInt(String severity) {
        // Unknown strings give -1, which is below every named level.
        if (severity == null || severity.equals(""))
            return INCIDENT_NO_SEVERITY;
        if (severity.equals("low"))
            return INCIDENT_LOW_SEVERITY;
        if (severity.equals("medium"))
            return INCIDENT_MEDIUM_SEVERITY;
        if (severity.equals("high"))
            return INCIDENT_HIGH_SEVERITY;
        else return -1;
    }

    /**
     * Sets which incident is most important to the user.  This is the incident with
     * the highest severity and then is sorted by updatedAt timestamp.
     */
    private void setPrimaryIncident() {
        // clear the primary incident if there are no incidents
        if (mIncidentCount == 0) {
            // The search below still runs, but with an empty map it leaves the key unchanged.
            mPrimaryIncidentKey = null;
        }

        ArrayList<String> mostSignificantIncidentKeys = new ArrayList<>();
        // Starting at zero means incidents the user is not inside still compete. With no geometry
        // hit at all, every incident ties at zero.
        int highestIncidentLevelFound = INCIDENT_NO_SEVERITY;

        for (String iterKey : mIncidents.keySet()) {
            int iterSeverity = getIncidentSeverity(mIncidents.get(iterKey));

            // A tie joins the candidate list. A higher level resets it. Lower levels are ignored.
            if (iterSeverity == highestIncidentLevelFound) {
                mostSignificantIncidentKeys.add(iterKey);
            } else if (iterSeverity >= highestIncidentLevelFound) {
                mostSignificantIncidentKeys.clear();
                mostSignificantIncidentKeys.add(iterKey);
                highestIncidentLevelFound = iterSeverity;
            }
        }

        // Among the candidates, the latest updatedAt wins. Because after() is strict, equal
        // timestamps keep the first one seen, and hash order is not fixed. An updatedAt at or
        // before the epoch is never picked.
        Date newestDateTime = new Date(0);

        for (String significantKey : mostSignificantIncidentKeys) {
            if (mIncidents.get(significantKey).updatedAt.after(newestDateTime)) {
                mPrimaryIncidentKey = significantKey;
                newestDateTime = mIncidents.get(significantKey).updatedAt;
            }
        }
    }

    /**
     * @return Returns current highest priority incident
     */
    public String getPrimaryIncidentTitle() {
        return mIncidents.get(mPrimaryIncidentKey).label;
    }

    /**
     * @return Returns boolean value of whether current user can clear the current primary incident
     */
    public boolean primaryIncidentManageable() {
        return (mPrimaryIncidentKey == null) ? false : mIncidents.get(mPrimaryIncidentKey).canClear;
    }

    /**
     * @return Returns current highest priority incident text body
     */
    public String getPrimaryIncidentText() {
        return mIncidents.get(mPrimaryIncidentKey).description;
    }

    /**
     * @return Returns Date of primary incident
     */
    public Date getPrimaryIncidentDate() {
        return mIncidents.get(mPrimaryIncidentKey).updatedAt;
    }

    /**
     * @return Returns the primary incident
     */
    public Entities_incident getPrimaryIncident() {
        return mIncidents.get(mPrimaryIncidentKey);
    }

    /**
     * Creates a bounding box around an incident polygon.
     *
     * @param geometryContainer Parts.Geometry object (which must be a NH "polygon"--this is a straight rectangle)
     * @return Returns LatLngBounds object--gives top right/bot left of the polygon
     */
    public LatLngBounds geometryPolgonToBounds(Parts.GeometryContainer geometryContainer) {
        // Only the bounding rectangle of the vertices is kept. A point inside the rectangle but
        // outside a non-rectangular shape still counts as inside.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng vertex : geometryContainer.getCoordinatesAsNHPolygon())
            builder.include(vertex);

        // LatLngBounds.Builder.build() throws IllegalStateException when no vertex was included.
        return builder.build();
    }

    /**
     * Gets an incident's severity.
     *
     * @param incident incident whose geometries are checked against the user location
     * @return Returns the highest severity the user location is inside of (where 1 = low, 2 = med, 3 = high)
     */
    public int getIncidentSeverity(Entities_incident incident) {
        // Returns 0 for a null incident. Otherwise the current location must be available.
        int severity = INCIDENT_NO_SEVERITY;

        if (incident != null) {

            LatLng userLatLng = new LatLng(mApp.mServiceLocation.getCurrentLocation().getLatitude(),
                    mApp.mServiceLocation.getCurrentLocation().getLongitude());

            // if there's a high severity containing the user, return high
            if (incident.highGeometry != null && incident.highGeometry.type != null) {
                // High is tested before medium, and medium before low. So where the areas overlap
                // or nest, the most severe one that contains the user wins.
                LatLngBounds highGeoBounds = geometryPolgonToBounds(incident.highGeometry);;
                if (highGeoBounds.contains(userLatLng))
                    return INCIDENT_HIGH_SEVERITY;
            }

            // if there's an incident severity containing the user, return medium
            if (incident.mediumGeometry != null && incident.mediumGeometry.type != null) {
                LatLngBounds mediumGeoBounds = geometryPolgonToBounds(incident.mediumGeometry);;
                if (mediumGeoBounds.contains(userLatLng))
                    return INCIDENT_MEDIUM_SEVERITY;
            }

            // if there's an incident severity containing the user, return low
            if (incident.lowGeometry != null && incident.lowGeometry.type != null) {
                LatLngBounds lowGeoBounds = geometryPolgonToBounds(incident.lowGeometry);;
                if (lowGeoBounds.contains(userLatLng))
                    return INCIDENT_LOW_SEVERITY;
            }

            // if none of these, the user is safe
            return severity;
        }

        return severity;
    }

    /**
     * Gets the incident's severity.  If there is no primary incident,
     * we attempt to get the primary incident first.
     *
     * @return Severity (red/orange/yellow) associated with incident
     */
    public int getPrimaryIncidentSeverity() {
        // Recomputes the key when it is missing. It can still be null afterwards, and then the
        // lookup gives a null incident and severity 0.
        if (mPrimaryIncidentKey == null || mPrimaryIncidentKey.equals("")) {
            setPrimaryIncident();
        }
        return getIncidentSeverity(mIncidents.get(mPrimaryIncidentKey));
    }

    /**
     * This method handles button press events on the in-progress incident notification.
     * The notification can update the profile and send it to the server, open the
     * app, switch to the newsfeed, or switch to the calendar.
     */
    public void onEventMainThread(ReceiverNotificationPress.MessageNotificationPress msg) {
        // only update if personnel has valid membership
        if (mApp.mProfileManager.membershipValid() && msg.mPressType >= 0 && msg.mPressType <= 4) {
            // Press types: 0 is safe, 1 is unsafe, 2 opens the app, 3 opens the newsfeed, 4 opens
            // the calendar. Anything else, or an invalid membership, is ignored.
            if (msg.mPressType == ReceiverNotificationPress.PRESS_SAFE) {
                Timber.d("PRESS user safe");
                // Only the safe press also sends the user location. The unsafe press only sets the
                // status.
                mApp.mProfileManager.setUserStatus("safe");

                // transmit the user's new location
                mApp.mServiceLocation.saveUserLocation();

                // update the status in the notification itself
                if (mRemoteViews != null) {
                    Timber.d("updating remote view");
                    mRemoteViews.setViewVisibility(R.id.notice_update_status_no_indicator, View.INVISIBLE);
                    mRemoteViews.setViewVisibility(R.id.notice_update_status_yes_indicator, View.VISIBLE);

                    // The re-post uses the short buzz and no sound. The card only exists here if
                    // performWarning has built it at least once.
                    mNotification.vibrate = shortBuzz;
                    mNotification.sound = null;
                    mNotificationManager.notify(INCIDENT_NOTIFICATION_ID, mNotification);
                }
            } else if (msg.mPressType == ReceiverNotificationPress.PRESS_UNSAFE) {
                Timber.d("PRESS user unsafe");
                mApp.mProfileManager.setUserStatus("unsafe");

                // update the status in the notification itself
                if (mRemoteViews != null) {
                    Timber.d("updating remote view");
                    mRemoteViews.setViewVisibility(R.id.notice_update_status_no_indicator, View.VISIBLE);
                    mRemoteViews.setViewVisibility(R.id.notice_update_status_yes_indicator, View.INVISIBLE);

                    mNotification.vibrate = shortBuzz;
                    mNotification.sound = null;
                    mNotificationManager.notify(INCIDENT_NOTIFICATION_ID, mNotification);
                }
            } else if (msg.mPressType == ReceiverNotificationPress.PRESS_MAP) {
                Intent intent = new Intent(mApp, ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                mApp.startActivity(intent);
            } else if (msg.mPressType == ReceiverNotificationPress.PRESS_NEWS) {
                // start the newsfeed
                Bundle extras = new Bundle();
                extras.putString("fragment", "newsfeed");
                Intent newsfeedIntent = new Intent(mApp, ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
                // The sticky post covers an activity that is already open and so will not read the
                // extras from the intent.
                mApp.startActivity(newsfeedIntent);

                // send this message to the current instance as well (in the event
                // the activity is already open)
                mBus.postSticky(new ActivityMain.MessageNavigateToFragment("newsfeed", FragmentNewsfeed.class));
            } else if (msg.mPressType == ReceiverNotificationPress.PRESS_CALENDAR) {
                // start the calendar
                Bundle extras = new Bundle();
                extras.putString("fragment", "calendar");
                Intent calendarIntent = new Intent(mApp, ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
                mApp.startActivity(calendarIntent);

                // send this message to the current instance as well
                mBus.postSticky(new ActivityMain.MessageNavigateToFragment("calendar", FragmentCalendar.class));
            }
        }
    }

    /**
     * Zooms the map to the primary incident
     */
    public void zoomPrimaryIncident(GoogleMap map) {
        // Needs a primary incident. It is not checked here.
        mApp.mIncidentManager.mMapContents.zoomToBounds(mIncidents.get(mPrimaryIncidentKey).finalGeoHash, mApp.mServiceLocation.getCurrentLocation(), map);
    }

    public String getPrimaryIncidentId() {
        return (mPrimaryIncidentKey != null) ? mIncidents.get(mPrimaryIncidentKey).id : null;
    }

    public HashMap<String, Entities_incident> getAllIncidents() {
        return mIncidents;
    }

    public Entities_incident getIncident(String incidentId) {
        return mIncidents.get(incidentId);
    }

    public boolean getPrimaryIncidentIsPublic() {
        // Returns false when there is no primary incident, instead of throwing.
        return (mIncidents.get(mPrimaryIncidentKey) != null) ? mIncidents.get(mPrimaryIncidentKey).isPublic : false;
    }

    public boolean inManageablePerimeters() {
        return mInManageablePerimeter;
    }

    public int getManageablePerimeterCount() {
        // Counts both sets of perimeters, while getManageablePerimeters returns only the
        // non-derived ones.
        return mPerimeters.size() + mWouldBePerimeters.size();
    }

    public HashMap<String,Entities_perimeter> getManageablePerimeters() {
        return mPerimeters;
    }

    public boolean inManageableIncident() { return mInManageableIncident; }
    public boolean inManageableSafezone() { return mInManageableSafezone; }

    public boolean updatesAwaitingApproval() { return mUpdatesAwaitingApproval.size() > 0; }

    public HashMap<String, Entities_incidentUpdate> getUpdatesAwaitingApproval() {
        return mUpdatesAwaitingApproval;
    }

    public int updatesAwaitingApprovalCount() { return mUpdatesAwaitingApproval.size(); }

    // manually trigger an incident
    public void triggerIncidentFromPerimeter(String incidentName) {
        String userName = mApp.mProfileManager.getUsername();
        PerimeterActiviation details = new PerimeterActiviation();
        details.installationId = mApp.mState.getDeviceId();
        details.label = incidentName;
        details.description = String.format(Locale.getDefault(),
                mApp.getApplicationContext().getString(R.string.default_incident_description),
                userName, ArcAngel.formattedCurrentDateTime("yyyy-MM-dd h:mm:ss a"));

        // Sends one request per non-derived perimeter the device is inside. It sends none when the
        // device is inside none.
        for (Entities_perimeter perimeter : mPerimeters.values())
            if (perimeter.inPerimeter)
                mApp.mApiClient.triggerIncidentFromPerimeter(perimeter.organizationId, perimeter.id, details);
    }

    public HashMap<String, Entities_userLocation> getAffectedUsers() {
        return mUserLocations;
    }

    public HashMap<String, Entities_perimeter> getWouldBeManageablePerimeters() { return mWouldBePerimeters; }

    /**
     * Posted sticky when map shapes change, so screens that register later still get the last
     * change.
     */
    public class MessageIncidentChange {
        MessageIncidentChange() { }
    }

}
