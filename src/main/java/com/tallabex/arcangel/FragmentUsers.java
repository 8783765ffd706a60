/*
 * Shows the users affected by the current incident as rows in four tabs (All, Unsafe, Unknown and
 * Safe), filled from mApp.mIncidentManager. drawBasedOnState is the single redraw path. It
 * optionally switches tab, writes each tab title as a label plus a count, and reconciles the row
 * views against getAffectedUsers, reusing existing rows and removing stale ones. Each user gets
 * one row in All and one in the tab matching its status, and renderUserView fills both from the
 * user information cache. EventBus messages drive updates between onResume and onPause. The views
 * created in onCreateView and onActivityCreated must exist before any redraw.
 */
package com.tallabex.arcangel;

import android.app.Fragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.apputil.MapContents;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;

import timber.log.Timber;

public class FragmentUsers extends Fragment {
	public static final String FRAGMENT_TAG = "users";
	private View mRootView;
	private TabHost mTabs;
	private TextView mAllTitle, mUnsafeTitle, mUnknownTitle, mSafeTitle;
	private TabHost.TabSpec mAllTab, mUnsafeTab, mUnknownTab, mSafeTab;
	private ArcAngel mApp;
	private Context mContext;
	private EventBus mBus = EventBus.getDefault();
	
	private ViewGroup mAllContainer, mUnsafeContainer, mUnknownContainer, mSafeContainer;

	// Hash map of User ID's to View Groups for each User in the current users display
	private HashMap<String, ViewGroup> mUserViewGroups = new HashMap<String, ViewGroup>();
	/**
	 * Latest snapshot from getAffectedUsers, replaced on each drawBasedOnState; renderUserView
	 * reads each row's status and update time from it by profile id.
	 */
	private HashMap<String, Model.Entities_userLocation> mAffectedUsers = new HashMap<String, Model.Entities_userLocation>();
	/**
	 * Rows now attached to each tab's container, keyed like mAffectedUsers; drawBasedOnState
	 * replaces these four maps wholesale, and whatever is left in the old ones after a pass is
	 * detached from the screen.
	 */
	private HashMap<String, ViewGroup> currentUnsafeViews = new HashMap<String, ViewGroup>();
	private HashMap<String, ViewGroup> currentSafeViews = new HashMap<String, ViewGroup>();
	private HashMap<String, ViewGroup> currentUnknownViews = new HashMap<String, ViewGroup>();
	private HashMap<String, ViewGroup> currentAllViews = new HashMap<String, ViewGroup>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Turns null into an empty string so setText always receives text.
	 */
	private String safeString(String in) {
		return in == null ? "" : in;
	}
	
	/**
	 * Fills one inflated user_row from the cached profile of profileId, or shows both spinners
	 * while the cache has no profile yet. It requires profileId to be a key of mAffectedUsers,
	 * since status and update time come from there. Views it does not set keep their previous
	 * text, so re-rendering a row only overwrites fields whose data is present.
	 */
	private void renderUserView(String profileId, ViewGroup uv) {
		MapContents.UserInformationCacheEntry u = mApp.mIncidentManager.mMapContents.getUserInformationCachEntry(profileId);
		if (u != null && u.mProfile != null) {
			ProgressBar infoProgress = (ProgressBar) uv.findViewById(R.id.user_row_info_progress);
			infoProgress.setVisibility(View.INVISIBLE);
			TextView tv = (TextView) uv.findViewById(R.id.user_row_name);
			tv.setText(safeString(u.mProfile.attributes.name));
			tv = (TextView) uv.findViewById(R.id.user_row_status);
			tv.setText(mAffectedUsers.get(profileId).status);
			tv = (TextView) uv.findViewById(R.id.user_row_update_time);
			tv.setText(mApp.formattedDateTime("yyyy-MM-dd h:mm:ss a", mAffectedUsers.get(profileId).createdAt));
			
			// The phone is shown only with a non-empty country code, which gets a plus sign in
			// front, so country code 44 shows as +44 beside the number.
			if (u.mProfile.attributes.phone != null && u.mProfile.attributes.phone.countryCode != null && !u.mProfile.attributes.phone.countryCode.equals("")) {
					tv = (TextView) uv.findViewById(R.id.user_row_phone_country);
					tv.setText("+" + safeString(u.mProfile.attributes.phone.countryCode));
					tv = (TextView) uv.findViewById(R.id.user_row_phone);
					tv.setText(safeString(u.mProfile.attributes.phone.number));
			}

			// Only the first two emergency contacts have slots in the row, and each is shown only
			// when present with a non-empty country code.
			if (u.mProfile.attributes.emergencyContacts != null) {
				if (u.mProfile.attributes.emergencyContacts.size() > 0) {
					Model.Parts.Phonenumber firstContact = u.mProfile.attributes.emergencyContacts.get(0);
					if (firstContact != null && firstContact.countryCode != null && !firstContact.countryCode.equals("")) {
						tv = (TextView) uv.findViewById(R.id.user_row_ec1_country);
						tv.setText("+" + safeString(firstContact.countryCode));
						tv = (TextView) uv.findViewById(R.id.user_row_ec1_phone);
						tv.setText(safeString(firstContact.number));
					}
				}
				if (u.mProfile.attributes.emergencyContacts.size() > 1) {
					Model.Parts.Phonenumber secondContact = u.mProfile.attributes.emergencyContacts.get(1);
					if (secondContact != null && secondContact.countryCode != null && !secondContact.countryCode.equals("")) {
						tv = (TextView) uv.findViewById(R.id.user_row_ec2_country);
						tv.setText("+" + safeString(secondContact.countryCode));
						tv = (TextView) uv.findViewById(R.id.user_row_ec2_phone);
						tv.setText(safeString(secondContact.number));
					}
				}
			}
	
			if (u.mProfile.organizations != null) {
				tv = (TextView) uv.findViewById(R.id.user_row_company);
				tv.setText(mApp.mOrganizationManager.organizationsAsString(u.mProfile.organizations));
			}
	
			tv = (TextView) uv.findViewById(R.id.user_row_email);
			tv.setText(safeString(u.mProfile.attributes.email));
			if (u.mProfile.attributes.dob != null){
				tv = (TextView) uv.findViewById(R.id.user_row_dob);
				tv.setText(mApp.formattedDateTime("yyyy-MM-dd", u.mProfile.attributes.dob));
			}
	
			tv = (TextView) uv.findViewById(R.id.user_row_country);
			tv.setText(safeString(u.mProfile.attributes.country));
	
			tv = (TextView) uv.findViewById(R.id.user_row_address);
			tv.setText(safeString(u.mProfile.attributes.address));
	
			tv = (TextView) uv.findViewById(R.id.user_row_medical);
			tv.setText(safeString(u.mProfile.attributes.medical));
	
			// With no image URL there is nothing to wait for, so the image spinner is hidden even
			// though no picture is set.
			if (u.mProfileImageUrl == null) {
				ProgressBar imageProgess = (ProgressBar) uv.findViewById(R.id.user_row_image_progress);
				imageProgess.setVisibility(View.INVISIBLE);
			}
			
			// Once the image file is known, the bitmap is decoded from disk on this thread and the
			// spinner is hidden.
			if (u.mProfileImageFile != null && u.mProfileImageFile.getAbsolutePath() != null) {
				ImageView iv = (ImageView) uv.findViewById(R.id.user_row_image);
				iv.setImageBitmap(BitmapFactory.decodeFile(u.mProfileImageFile.getAbsolutePath()));
	
				ProgressBar imageProgess = (ProgressBar) uv.findViewById(R.id.user_row_image_progress);
				imageProgess.setVisibility(View.INVISIBLE);
			}
		} else {
			// No profile is cached yet, so both spinners are shown; a later
			// MessageUserInformationUpdate re-renders this row through onEventMainThread.
			Timber.d("USER CACHE EMPTY FOR: " + profileId);
			ProgressBar infoProgess = (ProgressBar) uv.findViewById(R.id.user_row_info_progress);
			infoProgess.setVisibility(View.VISIBLE);
			ProgressBar imageProgess = (ProgressBar) uv.findViewById(R.id.user_row_image_progress);
			imageProgess.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Inflates a user_row without attaching it, so its layout params come from container, renders
	 * it and only then appends it to container. The returned view is what drawBasedOnState stores
	 * for later reuse or removal.
	 */
	private ViewGroup addViewEntry(ViewGroup container, final Model.Entities_userLocation userLocation) {
		ViewGroup newView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.user_row, container, false);
		renderUserView(userLocation.profileId, newView);
		mUserViewGroups.put(userLocation.profileId, newView);

		ImageView iv = (ImageView) newView.findViewById(R.id.user_row_reticle);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posted sticky so the bus still holds the zoom target for a subscriber that
				// registers only after the navigation to the map fragment.
				mBus.postSticky(new IncidentManager.MessageZoom(userLocation.finalGeoHash));
				mBus.post(new ActivityMain.MessageNavigateToFragment("map", null));
			}
		});
		container.addView(newView);
		return newView;
	}

	/**
	 * Bus request to redraw this fragment, optionally switching tab. The tab constants also equal
	 * the child indexes of the tab widget, because onActivityCreated adds tabs in the order All,
	 * Unsafe, Unknown, Safe.
	 */
	public static class MessageUserTab {
		public static final int SAME_TAB	= -1;
		public static final int ALL_TAB 	= 0;
		public static final int UNSAFE_TAB 	= 1;
		public static final int UNKNOWN_TAB = 2;
		public static final int SAFE_TAB 	= 3;
		public int mGotoTab = ALL_TAB;
		/**
		 * The no-argument form requests SAME_TAB, overriding the ALL_TAB field default, so it only
		 * refreshes.
		 */
		public MessageUserTab(){
			mGotoTab = SAME_TAB;
		}
		public MessageUserTab(int gotoTab){
			mGotoTab = gotoTab;
		}
	}
	
	/**
	 * Redraws titles and rows. A gotoTab of 0 to 3 selects that tab; SAME_TAB or any other
	 * negative value keeps the current tab, and values above 3 match no case and also keep it. It
	 * needs mTabs and the four title views set in onActivityCreated.
	 */
	private void drawBasedOnState(int gotoTab) {
		if (gotoTab >= 0) {
			// Selecting a different tab fires the tab change listener, which runs a nested
			// SAME_TAB redraw before this call continues.
			switch (gotoTab) {
			case MessageUserTab.ALL_TAB:
				mTabs.setCurrentTabByTag(getString(R.string.user_all));
				break;
			case MessageUserTab.UNSAFE_TAB:
				mTabs.setCurrentTabByTag(getString(R.string.user_unsafe));
				break;
			case MessageUserTab.UNKNOWN_TAB:
				mTabs.setCurrentTabByTag(getString(R.string.user_unknown));
				break;
			case MessageUserTab.SAFE_TAB:
				mTabs.setCurrentTabByTag(getString(R.string.user_safe));
				break;
			}
		}

		// Each title is the label, a newline and the count, so three unsafe users show the Unsafe
		// label over 3.
		mAllTitle.setText(getString(R.string.user_all) + "\n" + mApp.mIncidentManager.getAffectedUsersCount());
		mUnsafeTitle.setText(getString(R.string.user_unsafe) + "\n" + mApp.mIncidentManager.getUnsafeUsersCount());
		mUnknownTitle.setText(getString(R.string.user_unknown) + "\n" + mApp.mIncidentManager.getUnknownUsersCount());
		mSafeTitle.setText(getString(R.string.user_safe) + "\n" + mApp.mIncidentManager.getSafeUsersCount());

		mAffectedUsers = mApp.mIncidentManager.getAffectedUsers();
		
		// For each affected user, an existing row in the matching old map moves into the new map;
		// otherwise a row is inflated and added. Rows still in the old maps afterwards are
		// detached. For example, if All shows a and b and the affected users are b and c, then b
		// is reused, c is inflated and a is removed.
		HashMap<String, ViewGroup> newUnsafeViews = new HashMap<String, ViewGroup>();
		HashMap<String, ViewGroup> newSafeViews = new HashMap<String, ViewGroup>();
		HashMap<String, ViewGroup> newUnknownViews = new HashMap<String, ViewGroup>();
		HashMap<String, ViewGroup> newAllViews = new HashMap<String, ViewGroup>();
		
		// Add missing entries
		for (String geoHash : mAffectedUsers.keySet()) {
			Model.Entities_userLocation currentUserLocation = mAffectedUsers.get(geoHash);
        	ViewGroup newView;

            // Reused rows are not re-rendered here; their content changes only through
            // onEventMainThread.
            if (currentAllViews.containsKey(geoHash)) {
            	newAllViews.put(geoHash, currentAllViews.get(geoHash));
            	currentAllViews.remove(geoHash);
            } else {
            	newView = addViewEntry(mAllContainer, currentUserLocation);
            	newAllViews.put(geoHash, newView);
            }

        	// On a status change, the row in the old status map is not taken, so the loops below
        	// remove it and a fresh row is built in the new tab. Any status other than safe or
        	// unsafe lands in Unknown.
        	if (currentUserLocation.status.equals("safe")) {
                // Use cached ones, and put this into the safe list.
                if (currentSafeViews.containsKey(geoHash)) {
                	newSafeViews.put(geoHash, currentSafeViews.get(geoHash));
                	currentSafeViews.remove(geoHash);
                // Add new ones, into the safe list.
                } else {
                	newView = addViewEntry(mSafeContainer, currentUserLocation);
                	newSafeViews.put(geoHash, newView);
                }
            } else if (currentUserLocation.status.equals("unsafe")) {
                // Use cached ones, and put this into the unsafe list.
                if (currentUnsafeViews.containsKey(geoHash)) {
                	newUnsafeViews.put(geoHash, currentUnsafeViews.get(geoHash));
                	currentUnsafeViews.remove(geoHash);
                // Add new ones, into the unsafe list.
                } else {
                	newView = addViewEntry(mUnsafeContainer, currentUserLocation);
                	newUnsafeViews.put(geoHash, newView);
                }
            }  else {
                // Use cached ones, and put this into the unknown list.
                if (currentUnknownViews.containsKey(geoHash)) {
                	newUnknownViews.put(geoHash, currentUnknownViews.get(geoHash));
                	currentUnknownViews.remove(geoHash);
                // Add new ones, into the unknown list.
                } else {
                	newView = addViewEntry(mUnknownContainer, currentUserLocation);
                	newUnknownViews.put(geoHash, newView);
                }
        	}
		}
		
		// Close and Remove old entries not needed anymore.
		for (String key : currentAllViews.keySet()) {
			mAllContainer.removeView(currentAllViews.get(key));
		}

		for (String key : currentSafeViews.keySet()) {
			mSafeContainer.removeView(currentSafeViews.get(key));
		}

		for (String key : currentUnsafeViews.keySet()) {
			mUnsafeContainer.removeView(currentUnsafeViews.get(key));
		}

		for (String key : currentUnknownViews.keySet()) {
			mUnknownContainer.removeView(currentUnknownViews.get(key));
		}

		// Update current with new entries
		currentAllViews = newAllViews;
		currentSafeViews = newSafeViews;
		currentUnsafeViews = newUnsafeViews;
		currentUnknownViews = newUnknownViews;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the app, context and the four list containers are resolved here; the tabs live in
		// the activity's view tree and are set up in onActivityCreated.
		mApp = (ArcAngel) getActivity().getApplication();
		mRootView = inflater.inflate(R.layout.fragment_users, container, false);
		mContext = mRootView.getContext();
		
		mAllContainer = (ViewGroup) mRootView.findViewById(R.id.user_tab_all_list);
		mUnsafeContainer = (ViewGroup) mRootView.findViewById(R.id.user_tab_unsafe_list);
		mUnknownContainer = (ViewGroup) mRootView.findViewById(R.id.user_tab_unknown_list);
		mSafeContainer = (ViewGroup) mRootView.findViewById(R.id.user_tab_safe_list);

		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The TabHost is looked up in the activity's hierarchy, and setup must run before any
		// addTab.
		mTabs = (TabHost) getActivity().findViewById(R.id.user_tab_host);
		mTabs .setup();

		// Each tab uses the same label string as tag and indicator, which is the tag
		// drawBasedOnState passes to setCurrentTabByTag.
		mAllTab = mTabs.newTabSpec(getString(R.string.user_all)).setIndicator(getString(R.string.user_all)).setContent(R.id.user_tab_all);
		mUnsafeTab = mTabs.newTabSpec(getString(R.string.user_unsafe)).setIndicator(getString(R.string.user_unsafe)).setContent(R.id.user_tab_unsafe);
		mUnknownTab = mTabs.newTabSpec(getString(R.string.user_unknown)).setIndicator(getString(R.string.user_unknown)).setContent(R.id.user_tab_unknown);
		mSafeTab = mTabs.newTabSpec(getString(R.string.user_safe)).setIndicator(getString(R.string.user_safe)).setContent(R.id.user_tab_safe);
		
		mTabs.addTab(mAllTab);
		mTabs.addTab(mUnsafeTab);
		mTabs.addTab(mUnknownTab);
		mTabs.addTab(mSafeTab);
		
		// Registered after addTab has already made the first tab current, so that initial
		// selection does not reach drawBasedOnState before the title views below are captured.
		mTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				drawBasedOnState(MessageUserTab.SAME_TAB);
			}
		}); 

		// Tab bar background, title styling and title references
		TabWidget tw = (TabWidget)mTabs.findViewById(android.R.id.tabs);
		tw.setBackgroundColor(getResources().getColor(R.color.arcangel_gray_dark));
		// Captures each tab's title TextView by index; the index matches the MessageUserTab
		// constant because of the addTab order above.
		for(int i=0; i<tw.getChildCount(); i++) {
			 TextView tv = (TextView) tw.getChildTabViewAt(i).findViewById(android.R.id.title);
			tv.setTextSize(10);
			tv.setGravity(Gravity.CENTER);
			switch (i) {
				case MessageUserTab.ALL_TAB:
					mAllTitle = tv;
					break;
				case MessageUserTab.SAFE_TAB:
					mSafeTitle = tv;
					break;
				case MessageUserTab.UNSAFE_TAB:
					mUnsafeTitle = tv;
					break;
				case MessageUserTab.UNKNOWN_TAB:
					mUnknownTitle = tv;
					break;
			}
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		Timber.d("onResume");
		// Register for updates
		mBus.registerSticky(this);

    	// registerSticky above delivers any held sticky event of a subscribed type at once, and
    	// this SAME_TAB redraw then brings titles and rows up to date with the incident manager.
    	drawBasedOnState(MessageUserTab.SAME_TAB);
	}

	@Override
	public void onPause() {
		// Stops bus delivery while paused, pairing with registerSticky in onResume.
		mBus.unregister(this);
		super.onPause();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		Timber.d("onHiddenChanged");
		super.onHiddenChanged(hidden);
		// Showing a hidden fragment does not pass through onResume, so the redraw happens here
		// instead.
		if (!hidden) {
			drawBasedOnState(MessageUserTab.SAME_TAB);
		}
	}

	/**
	 * Delivered on the main thread, which these view changes require.
	 */
	public void onEventMainThread(MapContents.MessageUserInformationUpdate msg) {
		// The profile's rows now shown, in the All tab and in its status tab, are re-rendered.
		// Updates for any other profile are dropped.
		for (HashMap<String, ViewGroup> views : Arrays.asList(currentAllViews, currentUnsafeViews, currentUnknownViews, currentSafeViews)) {
			ViewGroup userView = views.get(msg.mProfileId);
			if (userView != null) {
				renderUserView(msg.mProfileId, userView);
			}
		}
	}
    /**
     * Switches to the requested tab, if any, then redraws everything.
     */
    public void onEventMainThread(MessageUserTab msg) {
    	drawBasedOnState(msg.mGotoTab);
    }
}
