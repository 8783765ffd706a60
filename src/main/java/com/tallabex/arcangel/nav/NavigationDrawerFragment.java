/*
 * Hosts the navigation drawer: it builds the menu from the app's incident, profile and newsfeed
 * managers, shows it through NavigationDrawerAdapter, and attaches an ActionBarDrawerToggle to the
 * DrawerLayout. The activity must implement NavigationDrawerCallbacks and call setup after this
 * fragment's view exists. Row clicks go from the adapter to this fragment, which closes the
 * drawer, tells the activity, then highlights the row. The menu is rebuilt on profile updates, on
 * refresh messages from the EventBus, and on each openDrawer call; a refresh that arrives while
 * the drawer is open waits in mChangeOnClose until the drawer next opens.
 */
package com.tallabex.arcangel.nav;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallabex.arcangel.ActivityAbout;
import com.tallabex.arcangel.ActivityWalkthrough;
import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.FragmentCalendar;
import com.tallabex.arcangel.FragmentCreateIncidentReport;
import com.tallabex.arcangel.FragmentIncidentUpdatePending;
import com.tallabex.arcangel.FragmentIncidents;
import com.tallabex.arcangel.FragmentNewsfeed;
import com.tallabex.arcangel.FragmentPerimeters;
import com.tallabex.arcangel.FragmentProfile;
import com.tallabex.arcangel.FragmentUsers;
import com.tallabex.arcangel.R;
import com.tallabex.arcangel.apputil.ProfileManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment implements NavigationDrawerCallbacks {

    /**
     * Bundle key under which mCurrentSelectedPosition is saved.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Preference key that holds "true" once the drawer has first opened.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * The host activity, set in onAttach and cleared in onDetach; it receives the final selection.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Last selected row index, written to the saved state and restored in onCreate.
     */
    private int mCurrentSelectedPosition;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    /**
     * Set from the toggle's open and close callbacks; it decides whether a refresh message
     * rebuilds now or waits.
     */
    private boolean mDrawerOpen = false;
    private NavigationDrawerAdapter mAdapter = null;
    private RecyclerView mDrawerList;
    /**
     * The list currently shown; each rebuild replaces it with a new list.
     */
    public List<NavigationItem> mNavigationItems = null;
    private ArcAngel mApp;
    private EventBus mBus = EventBus.getDefault();
    /**
     * Shared preferences file read and written by readSharedSetting and saveSharedSetting.
     */
    private static final String PREFERENCES_FILE = "my_app_settings";

    /**
     * Set when a refresh message arrives while the drawer is open; onDrawerOpened then rebuilds
     * the list.
     */
    private boolean mChangeOnClose = false;


    public static class MessageRefreshNavigationMenu {
        // requests a refresh of the navigation drawer menu; deferred while the drawer is open
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // mApp must be assigned before setDrawerList runs, because getMenu reads the managers from
        // it.
        mDrawerList = (RecyclerView) view.findViewById(R.id.drawerList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()); // Creating a layout Manager
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDrawerList.setLayoutManager(layoutManager); // Setting the layout Manager
        mDrawerList.setHasFixedSize(true);
        mApp = (ArcAngel) getActivity().getApplication();

        setDrawerList();

        // registerSticky also delivers the latest sticky event of each handled type at once, so a
        // refresh or profile update posted before this view existed still rebuilds the menu.
        mBus.registerSticky(this);

        return view;
    }

    /**
     * Replaces the whole menu: the old list is emptied, getMenu builds a fresh one, and a new
     * adapter wraps it with this fragment as the click receiver. The new adapter starts with row 0
     * as its selection, so a highlight set through selectPosition is not carried across a rebuild.
     */
    private void setDrawerList() {
        if (mNavigationItems != null) mNavigationItems.clear();

        mNavigationItems = getMenu();
        mAdapter = new NavigationDrawerAdapter(mNavigationItems);
        mAdapter.setNavigationDrawerCallbacks(this);
        mDrawerList.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerSticky in onCreateView, so bus events stop rebuilding a list whose
        // view is gone.
        mBus.unregister(this);
        super.onDestroyView();
    }

    /**
     * EventBus delivers this on the main thread, where the adapter and view changes below have to
     * run.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(MessageRefreshNavigationMenu message) {
        // received a drawer refresh message
        if (!mDrawerOpen) {

            // refresh and go
            setDrawerList();
            mAdapter.notifyDataSetChanged();

        } else {

            // refresh the next time the drawer opens
            mChangeOnClose = true;

        }

    }

    /**
     * Rebuilds right away, even while the drawer is open, so rows that depend on the profile, such
     * as the calendar, appear or vanish at once.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ProfileManager.ProfileUpdateMessage message) {
        // triggered by profile updates
        setDrawerList();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setting is stored as a string and parsed with Boolean.valueOf, so anything but
        // "true" in any case, including the default used for a missing key, gives false.
        mUserLearnedDrawer = Boolean.valueOf(readSharedSetting(getActivity(), PREF_USER_LEARNED_DRAWER, "false"));

        // Only a recreated fragment restores its last selected index; a new one starts at 0.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement NavigationDrawerCallbacks; otherwise attaching fails with a
        // ClassCastException that carries a clearer message.
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }


    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return mActionBarDrawerToggle;
    }

    public void setActionBarDrawerToggle(ActionBarDrawerToggle actionBarDrawerToggle) {
        mActionBarDrawerToggle = actionBarDrawerToggle;
    }

    /**
     * Must run after the activity's layout is set, since it looks up the drawer container by
     * fragmentId; openDrawer, closeDrawer and onConfigurationChanged rely on the fields set here.
     * It colors the status bar area, attaches the toggle as a drawer listener and syncs the toggle
     * icon.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.arcangel_blue_dark));

        mActionBarDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The steps below call getActivity, so the guard skips them when the fragment is
                // not attached to an activity.
                if (!isAdded()) {
                    return;
                }

                // Invalidating the options menu lets the activity rebuild its action bar for the
                // closed state.
                getActivity().invalidateOptionsMenu();
                mDrawerOpen = false;

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The first opening saves the learned flag so it survives restarts.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    saveSharedSetting(getActivity(), PREF_USER_LEARNED_DRAWER, "true");
                }
                mDrawerOpen = true;
                // Applies a refresh that arrived while the drawer was open.
                if (mChangeOnClose) {
                    setDrawerList();
                    mAdapter.notifyDataSetChanged();
                }
                getActivity().invalidateOptionsMenu();
            }

        };
        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);

        // Posting defers syncState until the drawer layout has been laid out, so the toggle icon
        // matches the drawer's actual state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mActionBarDrawerToggle.syncState();
            }
        });
    }


    /**
     * Rebuilds the menu before opening so the counts are current as the drawer slides in; needs
     * setup to have run.
     */
    public void openDrawer() {
        setDrawerList();
        mAdapter.notifyDataSetChanged();
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }


    /**
     * Builds the menu top to bottom from the current manager state, so each row's index depends on
     * that state. Users and its three subitems share FragmentUsers and the "users" tag, and the
     * tab passed as extra tells them apart. Logout is the only non-heading entry given no
     * destination.
     */
    public List<NavigationItem> getMenu() {

        List<NavigationItem> items = new ArrayList<NavigationItem>();

        int perimCount = mApp.mIncidentManager.getManageablePerimeterCount();
        boolean manageableIncident = mApp.mIncidentManager.inManageableIncident();
        boolean manageableSafezone = mApp.mIncidentManager.inManageableSafezone();
        boolean pendingUpdates = mApp.mIncidentManager.updatesAwaitingApproval();
        // E.g. with no manageable perimeters, incident or safezone and no pending updates, no
        // management heading is added, and the list starts with the information heading unless an
        // active incident puts its user rows first.
        if (perimCount > 0 || manageableIncident || manageableSafezone || pendingUpdates) {
            items.add(new NavigationItem(NavigationItem.ITEM_HEADING, getString(R.string.navigation_management_heading), null, 0));
        }
        if (perimCount > 0) {
            items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_management_perimeters), getResources().getDrawable(R.drawable.ic_action_place), perimCount).setNextFragment(FragmentPerimeters.class, "perimeters"));
        }
        // During an active incident the user rows carry the affected, unsafe, unknown and safe
        // counts, and the reports item carries the number of updates awaiting approval.
        if (mApp.mIncidentManager.inActiveIncident()) {
            items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_management_users), getResources().getDrawable(R.drawable.ic_action_group), mApp.mIncidentManager.getAffectedUsersCount()).setNextFragment(FragmentUsers.class, "users", FragmentUsers.MessageUserTab.ALL_TAB));
            items.add(new NavigationItem(NavigationItem.ITEM_SUBITEM, getString(R.string.navigation_management_users_usnafe), null, mApp.mIncidentManager.getUnsafeUsersCount()).setNextFragment(FragmentUsers.class, "users", FragmentUsers.MessageUserTab.UNSAFE_TAB));
            items.add(new NavigationItem(NavigationItem.ITEM_SUBITEM, getString(R.string.navigation_management_users_unknown), null, mApp.mIncidentManager.getUnknownUsersCount()).setNextFragment(FragmentUsers.class, "users", FragmentUsers.MessageUserTab.UNKNOWN_TAB));
            items.add(new NavigationItem(NavigationItem.ITEM_SUBITEM, getString(R.string.navigation_management_users_safe), null, mApp.mIncidentManager.getSafeUsersCount()).setNextFragment(FragmentUsers.class, "users", FragmentUsers.MessageUserTab.SAFE_TAB));


            items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_management_reports), getResources().getDrawable(R.drawable.ic_action_copy), mApp.mIncidentManager.updatesAwaitingApprovalCount()).setNextFragment(FragmentIncidentUpdatePending.class, "incident_update_pending"));

        }


        // In a manageable incident the information heading is added after the incidents item
        // instead, so that item stays in the management group.
        boolean subheadingAdded = false;
        if (!manageableIncident) {
            // outside a manageable incident, the information heading comes before the incidents item
            items.add(new NavigationItem(NavigationItem.ITEM_HEADING, getString(R.string.navigation_information_heading), null, 0));
            subheadingAdded = true;
        }

        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_information_incidents), getResources().getDrawable(R.drawable.ic_action_warning), mApp.mIncidentManager.getIncidentCount()).setNextFragment(FragmentIncidents.class, "incidents"));

        if (!subheadingAdded) {
            items.add(new NavigationItem(NavigationItem.ITEM_HEADING, getString(R.string.navigation_information_heading), null, 0));
        }


        // The calendar is shown only to pro users, and the report item only when a primary
        // incident id exists.
        if (mApp.mProfileManager.getProUserStatus()) {
            items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_information_calendar), getResources().getDrawable(R.drawable.ic_action_go_to_today), 0).setNextFragment(FragmentCalendar.class, "calendar"));
        }
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.english_newsfeed), getResources().getDrawable(R.drawable.ic_action_newspaper), mApp.mNewsfeedManager.getUnreadCount()).setNextFragment(FragmentNewsfeed.class, "newsfeed"));

        if (mApp.mIncidentManager.getPrimaryIncidentId() != null)
            items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_information_create_incident_report), getResources().getDrawable(R.drawable.ic_action_share), 0).setNextFragment(FragmentCreateIncidentReport.class, "create_incident_report"));

        // The user and miscellaneous sections are added in every case.
        items.add(new NavigationItem(NavigationItem.ITEM_HEADING, getString(R.string.navigation_user_heading), null, 0));
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_user_profile), getResources().getDrawable(R.drawable.ic_action_person), 0).setNextFragment(FragmentProfile.class, "profile"));
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_user_logout), getResources().getDrawable(R.drawable.ic_action_cancel), 0));


        items.add(new NavigationItem(NavigationItem.ITEM_HEADING, getString(R.string.navigation_misc_heading), null, 0));
        // Walkthrough is the only entry that names an activity; the others in this group open
        // fragments declared inside ActivityAbout.
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_misc_walkthrough), getResources().getDrawable(R.drawable.ic_action_directions), 0).setNextActivity(ActivityWalkthrough.class));
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.english_info), getResources().getDrawable(R.drawable.ic_action_about), 0).setNextFragment(ActivityAbout.AboutFragment.class, "info"));
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.navigation_misc_help), getResources().getDrawable(R.drawable.ic_action_help), 0).setNextFragment(ActivityAbout.HelpFragment.class, "help"));
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.loading_action_installation_details), getResources().getDrawable(R.drawable.ic_action_settings), 0).setNextFragment(ActivityAbout.DetailsFragment.class, "settings"));
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.loading_action_license), getResources().getDrawable(R.drawable.ic_gavel), 0).setNextFragment(ActivityAbout.EULAFragment.class, "license"));
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.loading_action_privacy), getResources().getDrawable(R.drawable.ic_shield), 0).setNextFragment(ActivityAbout.PrivacyFragment.class, "privacy"));
        items.add(new NavigationItem(NavigationItem.ITEM_ITEM, getString(R.string.loading_action_opensource), getResources().getDrawable(R.drawable.ic_copyright), 0).setNextFragment(ActivityAbout.OSSFragment.class, "oss"));


        return items;
    }


    /**
     * Handles a row choice: it stores the index for the saved state, closes the drawer if setup
     * has run, hands the index to the activity, then moves the adapter's highlight. The index is a
     * position in the current list, whose layout changes with getMenu's conditions.
     */
    void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
        ((NavigationDrawerAdapter) mDrawerList.getAdapter()).selectPosition(position);

    }

    /**
     * False before setup, when there is no DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding keeps the toggle's icon in step after a configuration change; it needs setup
        // to have created the toggle.
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Called by the adapter for clicks on non-heading rows.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        selectItem(position);
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
    }

    /**
     * apply updates the stored values in memory at once and writes them to disk in the background.
     */
    public static void saveSharedSetting(Context ctx, String settingName, String settingValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(settingName, settingValue);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public static String readSharedSetting(Context ctx, String settingName, String defaultValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(settingName, defaultValue);
    }


}
