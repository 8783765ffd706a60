package com.tallabex.arcangel.apputil;

import com.tallabex.arcangel.ActivityMain;
import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.R;
import com.tallabex.arcangel.arcangelapi.Client;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import timber.log.Timber;

/**
 * Controller class of our current user profile that keeps a locally cached
 * version of the profile data and allows other classes to easily access the
 * data.
 */
public class ProfileManager {

    /**
     * The profile object received from the server.
     */
    Model.Profile mProfile;
    /**
     * A local storage for permissions (derived from mProfile.)
     */
    private HashSet<String> mPermissions;
    /**
     * The EventBus for stickies.
     */
    private EventBus mBus = EventBus.getDefault();
    /**
     * Whether this user is a privileged user or not.
     */
    private boolean mIsPrivileged = false;

    /**
     * Model for notifying other activities/fragments/services of profile
     * updates.
     */
    public class ProfileUpdateMessage {
        /**
         * Whether the operation was successful.
         */
        public boolean mSuccess = false;
        /**
         * Whether this message was triggered from a server update or
         * not.
         */
        public boolean mServerUpdate = false;

        /**
         * Constructor.
         * @param success Whether this operation was successful or not.
         * @param serverUpdate Whether this message was created due to a server
         * update.
         */
        public ProfileUpdateMessage(boolean success, boolean serverUpdate) {
            mSuccess = success;
            mServerUpdate = serverUpdate;
        }
    }

    /**
     * A reference to the Application object.
     */
    ArcAngel mApp;

    /**
     * Constructor.
     * @param app A reference to the Application object.
     */
    public ProfileManager(ArcAngel app) {
        mApp = app;
        // The stored profile and its permissions list must be non-null, because setPermissions()
        // iterates it right away.
        mProfile = mApp.mState.getProfile();
        // Set before any fetch, so isPrivileged() and isSuperuser() answer from cached data
        // immediately.
        setPermissions();
        // A fetch is requested only when an authentication token is stored.
        if (!app.mState.getAuthenticationToken().equals("")) {
            fetchProfile();
        }
        // registerSticky delivers the latest sticky events of the handled types at once, including
        // any posted before this object existed.
        mBus.registerSticky(this);
    }

    /**
     * Fetch profile data from server.
     */
    public void fetchProfile() {
        // Without an API client the request is skipped without retry.
        if (mApp.mApiClient != null) mApp.mApiClient.getMyProfile();
    }

    /**
     * Upload a receipt to the server.
     * @param receipt The receipt to upload.
     */
    private void uploadReceipt(final Model.Parts.Receipt receipt) {
        // A fetch time of -1 means no profile has been fetched yet. Receipts are dropped in that
        // case, not queued.
        if (mApp.mState.getProfileFetchTime() != -1) {
            /* Only upload when we have a profile */
            mApp.mApiClient.uploadReceipt(receipt);
        }
    }

    /**
     * Gets the store inventory and uploads all missing transactions.
     */
    public void uploadReceipts() {
        ArrayList<Model.Parts.Receipt> receipts
                = mApp.mInventoryManager.findMissingPurchasesStrings(new ArrayList<>());
        for(Model.Parts.Receipt r : receipts) {
            Timber.e("zzz rcpt "+r.receipt.mItemType);
            uploadReceipt(r);
        }
        // The upload time is recorded even when every upload was skipped for lack of a profile.
        mApp.mState.setPurchasesUploadTime();

    }

    /**
     * Takes a list of permission strings from the user's profile and turn
     * them into an easily accessible hash set.
     */
    private void setPermissions() {
        HashSet<String> newPermissions = new HashSet<>();
        // Reset first, so losing a privileged permission clears the flag.
        mIsPrivileged = false;

        for (String permission: mProfile.permissions) {
            // This is a substring match, so any permission containing one of these words makes the
            // user privileged.
            if (permission.contains("SUPERUSER") ||
                permission.contains("ADMIN") ||
                permission.contains("GUARD") ||
                permission.contains("RESPONDER")
                    ) {
                mIsPrivileged = true;
            }
            newPermissions.add(permission);
        }

        // only compare when permissions were set before
        if (mPermissions != null) {
            // if permissions different, reset quick button view
            if(!mPermissions.equals(newPermissions))
                mBus.postSticky(new ActivityMain.MainFragment.MessageQuickButtonsReset());
        }

        // Replaced only after the comparison above, which needs the previous set. On the first
        // call there is no previous set, so no reset is posted.
        mPermissions = newPermissions;
    }

    /**
     * Get profile data after profile pull request from server.
     */
    public void onEventMainThread(Client.ApiMessageGetProfile message) {
        Timber.e("GOT AN EVENT!!!");
        if (message.mSuccess) {
            Timber.d("got profile " + message.mProfile.id);

            // Fields are copied into the existing object rather than replacing it, so local fields
            // not listed here, such as auths, survive.
            mProfile.id = message.mProfile.id;
            mProfile.attributes = message.mProfile.attributes;
            mProfile.permissions = message.mProfile.permissions;
            mProfile.organizations = message.mProfile.organizations;
            mProfile.subscription.lockedOut = message.mProfile.subscription.lockedOut;

            // update permissions from the permission list copied above, on every fetch, so they
            // never lag behind it (an account switch or a restart can bring an older updatedAt)
            setPermissions();

            mApp.mState.setProfileFetchTime();
            if (message.mProfile.attributes.photo != null &&
                    !message.mProfile.attributes.photo.equals("")) {
                // The image is downloaded only when the URL differs from the last one downloaded.
                if (!mProfile.attributes.photo
                        .equals(mApp.mState.getLastProfileURLDownloaded())){
                    mApp.mApiClient.downloadProfileImage(
                            message.mProfile.attributes.photo,
                            new Date(System.currentTimeMillis()));
                }
            }

            // Compared before the overwrite below, so the quick buttons reset only on a real
            // change in pro status.
            if(mProfile.subscription.pro != message.mProfile.subscription.pro) {
                mBus.postSticky(new ActivityMain.MainFragment.MessageQuickButtonsReset());
            }
            mProfile.subscription.pro = message.mProfile.subscription.pro;
            // OR merge: a server false never clears a locally set membership or prime flag, for
            // example one set by a purchase. Pro, by contrast, takes the server value.
            mProfile.subscription.membership |= message.mProfile.subscription.membership;
            mProfile.subscription.prime |= message.mProfile.subscription.prime;
            mProfile.supportNumber = message.mProfile.supportNumber;

            // if 24 hours since last upload or new items, upload again
            if(System.currentTimeMillis() - mApp.mState.getPurchasesUploadTime()
                    > 86400000L
                    || mApp.mState.getPurchasesSaveTime()
                        > mApp.mState.getPurchasesUploadTime()) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The upload also runs when purchases
                // were saved after the last upload.
                uploadReceipts();
            }

            // A null organization list is skipped. Each id is looked up only if not already
            // cached.
            if (message.mProfile.organizations != null) {
                for (String org : message.mProfile.organizations) {
                    Timber.d("ORG ID: " + org);
                    mApp.mOrganizationManager.addOrgId(org);
                }
            }
            // Sticky, so fragments created later still receive the last server update.
            // serverUpdate is true only here.
            mBus.postSticky(new ProfileUpdateMessage(true, true));
        }
    }

    /**
     * Get message for completed purchase.
     * @param message The purchase message.
     */
    public void onEventMainThread(InventoryManager.PurchaseMessage message) {
        Timber.d("onEvent(PurchaseMessage)");

        if (message.mSuccess) {
            if (message.mBasicPurchase) mProfile.subscription.membership = true;
            if (message.mProPurchase) {
                mProfile.subscription.membership = true;
                mProfile.subscription.pro = true;
            }

            save();
            // Non-sticky, unlike the server update, so only current subscribers see
            // purchase-driven changes.
            mBus.post(new ProfileUpdateMessage(true, false));
        }
    }

    /**
     * Get message for inventory purchases.
     */
    public void onEventMainThread(InventoryManager.InventoryMessage message) {
        Timber.d("onEvent(InventoryManager)");
        if(message.mUpdated) {
            boolean update = false;

            // Flags are only ever set here, never cleared, whatever the inventory says.
            if (mApp.mInventoryManager.purchasedBasic()) {
                mProfile.subscription.membership = true;
                update = true;
                Timber.d("set basic status to true");
            }

            if (mApp.mInventoryManager.purchasedPro()) {
                mProfile.subscription.membership = true;
                mProfile.subscription.pro = true;
                update = true;
                Timber.d("set basic and pro status to true");
            }

            if (update) {
                save();
                mBus.post(new ProfileUpdateMessage(true, false));
            }
        }
    }

    /**
     * Message for when an account is loaded.
     */
    public void onEventMainThread(ArcAngelAccount.MessageEventAccount m) {
        Timber.d("onEvent(MessageEventAccount");
        if (m.mLoggedIn) fetchProfile();
    }

    /**
     * Save the profile data locally.
     */
    private void save() {
        // Persists locally only. Callers that need the server copy updated also call
        // uploadAttributes().
        mApp.mState.setProfile(mProfile);
    }

    /**
     * Upload all profile attributes to the Api server.
     */
    private void uploadAttributes() {
        mApp.mApiClient.setProfileAttributes(mProfile.attributes);
    }

    /**
     * Sets whether this user is a basic user.
     * @param status Whether this user is a basic user.
     */
    public void setBasicUserStatus(boolean status) {
        mProfile.subscription.membership = status;
        save();
    }

    /**
     * Returns whether this user is a basic user.
     * @return Whether this user is a basic user.
     */
    public boolean getBasicUserStatus() {
        return mProfile.subscription.membership;
    }

    /**
     * Sets whether this user is a pro user.
     * @param status Whether this user is a pro user.
     */
    public void setProUserStatus(boolean status) {
        mProfile.subscription.pro = status;
        save();
    }

    /**
     * Returns whether this user is a pro user.
     * @return Whether this user is a pro user.
     */
    public boolean getProUserStatus() {
        return mProfile.subscription.pro;
    }

    /**
     * Sets whether this user is a corporate/"prime" user.
     * @param status Whether this user is a corporate/"prime" user.
     */
    public void setIsCorporateUser(boolean status) {
        mProfile.subscription.prime = status;
        save();
    }

    /**
     * Returns whether this user is a corporate/"prime" user.
     * @return Whether this user is a corporate/"prime" user.
     */
    public boolean getIsCorporateUser() {
        return mProfile.subscription.prime;
    }

    /**
     * The google account used by this user for registration.
     * @param accountName The google account used by this user for registration.
     */
    public void setGoogleAccountName(String accountName) {
        mProfile.auths.google.email = accountName;
        save();
    }

    /**
     * The google account used by this user for registration.
     * @return The google account used by this user for registration.
     */
    public String getGoogleAccountName() {
        return mProfile.auths.google.email;
    }

    /**
     * returns whether this user's membership is still valid, i.e. the user
     * has a membership or a pro subscription.
     * @return true if this user still has a valid membership status.
     */
    public boolean membershipValid() {
        return (mProfile.subscription.membership || mProfile.subscription.pro);
    }

    /**
     * The profile id of the currently logged in user.
     * @return The profile id of the currently logged in user.
     */
    public String getProfileId() {
        return mProfile.id;
    }

    /**
     * Whether this user is within the permitted perimeter.
     *
     * Always true.
     *
     * @return true
     */
    public boolean perimeterManagerInPerimeter() {
        return true;
    }

    /**
     * Gets all profile attributes.
     * @return Gets all profile attributes.
     */
    public Model.ProfileAttributes getCachedProfileAttributes() {
        return mProfile.attributes;
    }

    /**
     * Sets all profile attributes, saves locally and uploads them to the
     * server.
     * @param attributes The profile attributes to set.
     */
    public void setAndUploadProfileAttributes(Model.ProfileAttributes attributes) {
        // A null argument keeps the current attributes, which are still saved and uploaded.
        if (attributes != null) {
            mProfile.attributes = attributes;
        }
        save();
        uploadAttributes();
    }

    /**
     * Sets the photo URL of this user, saves the data locally, and uploads the
     * attributes to the server.
     * @param photoUrl The photo URL of this user (once uploaded).
     */
    public void setPhotoUrlAndUpload(String photoUrl) {
        mProfile.attributes.photo = photoUrl;
        save();
        uploadAttributes();
    }

    /**
     * Uploads a profile image to the server.
     */
    public void uploadProfileFile() {
        mApp.mApiClient.uploadProfileFile("profile.jpg", "jpg");
    }

    /**
     * Sets a user's status.
     * @param status A text string of this user's status.
     */
    public void setUserStatus(final String status) {
        mApp.mState.setUserStatus(status);
        mApp.mServiceLocation.saveUserLocation();
        mApp.mIncidentManager.promptedForStatus();
        // Sticky, so subscribers registering later still learn that the status changed.
        mBus.postSticky(new MessageUserStatusChanged());
    }

    /**
     * Sticky event to notify that the user's status changed.
     */
    public static class MessageUserStatusChanged {
    }

    /**
     * Gets the user's status.
     * @return The user's status.
     */
    public String getUserStatus() {
        return mApp.mState.getUserStatus();
    }

    /**
     * Gets the profile image URL.
     * @return Gets the profile image URL.
     */
    public String getProfileImageUrl() {
        return mProfile.attributes.photo;
    }

    /**
     * returns the support number. If it isn't set, the fallback will be
     * returned.
     * @return The phone number to call for support.
     */
    public String getSupportPhoneNumber() {
        String s;
        // The fallback applies when any part is null or empty. Otherwise the number is built as
        // "+", country code, then number; for example "49" and "123456" give "+49123456".
        if (mProfile.supportNumber == null ||
                mProfile.supportNumber.number == null ||
                mProfile.supportNumber.countryCode == null ||
                mProfile.supportNumber.number.equals("") ||
                mProfile.supportNumber.countryCode.equals("")) {
            s = mApp.getString(R.string.ops_center_number);
        } else {
            Timber.d("profile support number");
            s = "+" + mProfile.supportNumber.countryCode + mProfile.supportNumber.number;
        }

        return s;
    }

    /**
     * Gets all organizations IDs.
     * @return Gets all organizations IDs.
     */
    public ArrayList<String> getOrganizations() {
        return mProfile.organizations;
    }

    /**
     * Gets the username for the profile.
     * @return The username for the profile.
     */
    public String getUsername() {
        String s;
        // Order of preference: name, then email, then a localized placeholder.
        if (mProfile.attributes.name != null &&
                !mProfile.attributes.name.equals("")) {
            s = mProfile.attributes.name;
        } else if (mProfile.attributes.email != null &&
                !mProfile.attributes.email.equals("")) {
            s = mProfile.attributes.email;
        } else {
            s = mApp.getApplicationContext().getString(R.string.username_unknown);
        }
        return s;
    }

    /**
     * returns whether our user has superuser permissions.
     * @return whether our user has superuser permissions.
     */
    public boolean isSuperuser() {
        // Exact match, unlike the substring test that sets mIsPrivileged.
        return mPermissions.contains("SUPERUSER");
    }

    /**
     * returns whether the current user is privileged or not.
     * @return whether the current user is privileged or not.
     */
    public boolean isPrivileged() {
        return mIsPrivileged;
    }
}
