/*
 * Builds a toolbar's options menu and navigation icon for a screen identified by a string key.
 * DrawToolBarMenu appends items to the Menu given at construction. It chooses per-screen actions,
 * an optional pro-call entry and, when inIncident is set, incident actions whose placement depends
 * on the screen. Each item's id is an ACTION_ constant, and its order argument fixes its position
 * among the others. Nothing here removes items, so each call only adds to what the menu already
 * holds.
 */
package com.tallabex.arcangel.apputil;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.tallabex.arcangel.R;

import timber.log.Timber;

public class ToolbarManager {

    private Toolbar mToolbar;

    private Menu mMenu;

    /**
     * Shared by both incident layouts, so the create-update item keeps one icon whether it is
     * pinned to the bar or sits in overflow.
     */
    private int CREATE_INCIDENT_ICON = R.drawable.ic_action_share;


    public ToolbarManager (Menu menu, Toolbar toolbar) {
        this.mMenu = menu;
        this.mToolbar = toolbar;
    }


    /**
     * Status is added first at order 100, but create-update at order 90 is placed ahead of it;
     * both are always pinned to the bar.
     */
    private void setStandardInIncidentActions () {
        setStatusOnlyActions();
        MenuItem mic = mMenu.add(0, ACTION_CREATE_INCIDENT_UPDATE, 90, R.string.action_menu_create_incident_update);
        mic.setIcon(CREATE_INCIDENT_ICON);
        mic.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void setStatusOnlyActions () {
        MenuItem status = mMenu.add(0, ACTION_UPDATE_STATUS, 100, R.string.action_menu_update_status);
        status.setIcon(R.drawable.ic_action_status_heartbeat);
        status.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }


    /**
     * The same two items at orders 10 and 20, shown on the bar only if room remains after the
     * screen's own always-shown actions.
     */
    private void setOverflowIncidentActions () {
        MenuItem mic = mMenu.add(0, ACTION_CREATE_INCIDENT_UPDATE, 10, R.string.action_menu_create_incident_update);
        mic.setIcon(CREATE_INCIDENT_ICON);
        mic.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem status = mMenu.add(0, ACTION_UPDATE_STATUS, 20, R.string.action_menu_update_status);
        status.setIcon(R.drawable.ic_action_status_heartbeat);
        status.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }


    /**
     * Order 5 puts this entry first among overflow entries, and SHOW_AS_ACTION_NEVER keeps it off
     * the bar.
     */
    private void setProCallerAction () {
        MenuItem pro = mMenu.add(0, ACTION_CALL_ARCANGEL, 5, R.string.action_pro_call);
        pro.setIcon(R.drawable.ic_action_arcangel);
        pro.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }



    /**
     * fragmentName must be non-null, because equals is called on it directly. Trace: "profile"
     * with inIncident true and proCaller false adds Save (order 40, pinned), then create-update
     * (10) and status (20) if room, and sets the menu icon.
     */
    public void DrawToolBarMenu (String fragmentName, boolean inIncident, boolean proCaller, boolean inCalendarEvent) {
        Timber.d("drawing toolbar for: "+fragmentName);

        // Pro callers on the calendar get only check-in (when inCalendarEvent) and the pro-call
        // entry; incident actions and the navigation icon are skipped. Without proCaller,
        // "calendar" falls to the else branch, where no screen-specific item matches.
        if (fragmentName.equals("calendar") && proCaller) {
            if (inCalendarEvent) {
                MenuItem checkin = mMenu.add(0, ACTION_CALENDAR_CHECKIN, 40, R.string.english_check_in);
                checkin.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            setProCallerAction();
        } else {
            if (fragmentName.equals("perimeter_detail")) {
                MenuItem activate = mMenu.add(0, ACTION_ACTIVATE_PERIMETER, 40, R.string.action_activate_perimeter);
                activate.setIcon(R.drawable.ic_action_bell);
                activate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (fragmentName.equals("report_detail")) {
                MenuItem approve = mMenu.add(0, ACTION_REPORT_APPROVE, 40, R.string.action_approve_incident_report);
                approve.setIcon(R.drawable.ic_action_accept);
                approve.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem reject = mMenu.add(0, ACTION_REPORT_REJECT, 50, R.string.action_reject_incident_report);
                reject.setIcon(R.drawable.ic_action_cancel);
                reject.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem edit = mMenu.add(0, ACTION_REPORT_EDIT, 60, R.string.action_edit_incident_report);
                edit.setIcon(R.drawable.ic_action_edit);
                edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            } else if (fragmentName.equals("profile")) {
                MenuItem save = mMenu.add(0, ACTION_PROFILE_SAVE, 40, R.string.action_menu_save);
                save.setIcon(R.drawable.ic_action_save);
                save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            } else if (fragmentName.equals("help")) {
                MenuItem email = mMenu.add(0, ACTION_EMAIL_HELP, 40, R.string.action_email_help);
                email.setIcon(R.drawable.ic_action_new_email);
                email.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            } else if (fragmentName.equals("create_incident_report")) {
                MenuItem save = mMenu.add(0, ACTION_SAVE_INCIDENT_UPDATE, 40, R.string.action_save_incident_update);
                save.setIcon(R.drawable.ic_action_save);
                save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }


            if (proCaller) {
                setProCallerAction();
            }


            // Screens with their own pinned actions get the overflow layout, and the create-report
            // screen gets only status beside its save item. Any other key, including unknown ones,
            // gets both items pinned.
            if (inIncident) {
                if (fragmentName.equals("report_detail")) {
                    setOverflowIncidentActions ();
                } else if (fragmentName.equals("profile")) {
                    setOverflowIncidentActions ();
                } else if (fragmentName.equals("help")) {
                    setOverflowIncidentActions ();
                } else if (fragmentName.equals("create_incident_report")) {
                    setStatusOnlyActions ();
                }
                else {
                    setStandardInIncidentActions ();
                }
            }

            if (ToolbarManager.isBackNavFragment(fragmentName)) {
                Timber.d("switching to arrow");
                mToolbar.setNavigationIcon(R.drawable.ic_action_back);
            } else {
                Timber.d("switching to hamburger");
                mToolbar.setNavigationIcon(R.drawable.ic_menu);
            }
        }
    }


    /**
     * Null-safe, unlike DrawToolBarMenu; only "incident_update" and "newsitem" get the back arrow.
     */
    public static boolean isBackNavFragment (String fragmentName) {
        if (fragmentName != null) {
            if (fragmentName.equals("incident_update") || fragmentName.equals("newsitem")) {
                return true;
            }
        }

        return false;
    }


    /**
     * Item ids passed to Menu.add and returned by MenuItem.getItemId(). The values 0 to 10 are
     * distinct, so each action is identified by its id alone.
     */
    public static final int ACTION_ACTIVATE_PERIMETER = 0;
    public static final int ACTION_REPORT_APPROVE = 1;
    public static final int ACTION_REPORT_REJECT = 2;
    public static final int ACTION_REPORT_EDIT = 3;
    public static final int ACTION_PROFILE_SAVE = 4;
    public static final int ACTION_EMAIL_HELP = 5;
    public static final int ACTION_SAVE_INCIDENT_UPDATE = 6;
    public static final int ACTION_UPDATE_STATUS = 7;
    public static final int ACTION_CREATE_INCIDENT_UPDATE = 8;
    public static final int ACTION_CALL_ARCANGEL = 9;
    public static final int ACTION_CALENDAR_CHECKIN = 10;


}
