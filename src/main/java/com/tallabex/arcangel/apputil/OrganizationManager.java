package com.tallabex.arcangel.apputil;

import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.arcangelapi.Client;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to help ArcAngel manage all the organization info. The user profile
 * only returns their organization membership by id. This class provides a local
 * cache and a way to get the associated organization name based on that id.
 */
public class OrganizationManager {
    /**
     * mapping of organization id to name of organization.
     */
    private HashMap<String, String> mIdToName;

    /**
     * mapping of organization name to id of organization.
     */
    private HashMap<String, String> mNameToId;

    /**
     * The EventBus used by the class.
     */
    private EventBus mBus = EventBus.getDefault();

    /**
     * A reference to the application object.
     */
    ArcAngel mApp;

    /**
     * Constructor.
     * @param app A reference to the application object.
     */
    public OrganizationManager(ArcAngel app) {
        mApp = app;
        mIdToName = app.mState.loadOrganizationsById();
        mNameToId = app.mState.loadOrganizationsByName();
        // Registered after both maps are loaded, so the reply handler always has maps to write
        // into.
        mBus.register(this);
    }

    /**
     * A user's profile returns a list of organization id's. If we don't have
     * these organization names cached, get them from the server.
     *
     * @param orgId The organization id to check.
     */
    public void addOrgId(final String orgId) {
        // Only unknown ids go to the server. The reply arrives later as an event, so repeated
        // calls before it arrives each send another request.
        if (!mIdToName.keySet().contains(orgId)) {
            mApp.mApiClient.getOrganizationById(orgId);
        }
    }

    /**
     * An organization with a given id was returned from the API.
     * @param message The message from the server.
     */
    public void onEventMainThread(Client.ApiMessageGetOrganizationById message) {
        // Failed or nameless replies leave the cache untouched, so that id is requested again on
        // the next addOrgId().
        if (message.mSuccess && message.mOrganization != null) {
            if (message.mOrganization.attributes.name != null) {
                mIdToName.put(message.mOrganization.id,
                        message.mOrganization.attributes.name);
                // When two organizations share a name, the name-to-id map keeps the id received
                // last.
                mNameToId.put(message.mOrganization.attributes.name,
                        message.mOrganization.id);
                mApp.mState.saveOrganizationsById(mIdToName);
                mApp.mState.saveOrganizationsByName(mNameToId);
            }
        }
    }

    /**
     * checks if an organization id is stored locally.
     * @param id The id of the organization to check.
     * @return true if the organization id is known.
     */
    public boolean contains(final String id) {
        return mIdToName.containsKey(id);
    }

    /**
     * Returns all the organization names known for a user as a string. Useful
     * for displaying in the profile fragment.
     * @param userOrgs A list of organization id's the user belongs to.
     * @return All names of organizations as one string.
     */
    public String organizationsAsString(ArrayList<String> userOrgs) {
        // A null list, or one with no cached names, yields "N/A". Unknown ids are skipped. For
        // example, ids [a, b, c] with only a and c cached give "NameA, NameC". The counter i
        // counts appended names only, so no separator is added for skipped ids.
        String rtn;
        if (userOrgs == null) {
            rtn = "N/A";
        } else {
            String orgName;
            int i = 0;
            rtn = "";
            for (String userOrg : userOrgs) {
                orgName = mIdToName.get(userOrg);
                if (orgName != null) {
                    if (i > 0) rtn += ", ";
                    rtn += orgName;
                    i++;
                }
            }
            if (rtn.equals("")) rtn = "N/A";
        }
        return rtn;
    }
}
