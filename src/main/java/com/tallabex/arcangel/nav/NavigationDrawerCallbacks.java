/*
 * Receives the list position of a chosen drawer row.
 */
package com.tallabex.arcangel.nav;

public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position);
}
