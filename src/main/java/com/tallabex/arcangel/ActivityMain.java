/*
 * Runs the main screen: a Google map with a button overlay, plus other screens stacked in the same
 * container and swapped by hiding and showing tagged fragments. It also manages a sliding bottom
 * panel that describes a tapped map item and a notice banner for status prompts. Incident state
 * from the application's IncidentManager drives the toolbar text, toolbar colour, warning icon and
 * management buttons through formatByIncidentStatus, which runs on resume and on each incident
 * change. Work arrives as EventBus messages handled by onEventMainThread methods. The activity
 * registers for sticky events in onResume and unregisters in onPause, so several handlers remove
 * their sticky message to stop it being replayed on the next resume.
 */
package com.tallabex.arcangel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.tallabex.arcangel.apputil.IncidentManager;
import com.tallabex.arcangel.apputil.MapContents;
import com.tallabex.arcangel.apputil.ProfileManager;
import com.tallabex.arcangel.apputil.ToolbarManager;
import com.tallabex.arcangel.arcangelapi.Model;
import com.tallabex.arcangel.nav.NavigationDrawerCallbacks;
import com.tallabex.arcangel.nav.NavigationDrawerFragment;
import com.tallabex.arcangel.nav.NavigationItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

public class ActivityMain extends ActionBarActivity implements NavigationDrawerCallbacks {

    /**
     * Application object cast in onCreate. It holds the incident, profile and calendar managers,
     * the state, the API client and the location service that the handlers below use.
     */
    private ArcAngel mApp;

    private Toolbar mToolbar;
    private MapFragment mMapFragment;
    /**
     * Null until the getMapAsync callback fires. mMapReady turns true at the same moment, and
     * several handlers test that flag before touching the map.
     */
    private GoogleMap mMap;

    /**
     * Redraws the toolbar menu for mCurrentFragmentTag each time onCreateOptionsMenu runs, which
     * invalidateOptionsMenu triggers after each navigation.
     */
    private ToolbarManager mToolbarManager;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private List<NavigationItem> mNavigationItems;

    private int mContainerId;
    private FrameLayout mContainer;
    /**
     * Becomes true in onCreate once the container exists. onNavigationDrawerItemSelected ignores
     * drawer selections until then.
     */
    private boolean mContainerIdReady = false;
    private boolean mMapReady = false;

    /**
     * The notice banner is an outer container holding two sections, the yes/no prompt and the
     * incident details. hideNoticeContainer hides the outer one and makes both sections visible
     * again, and each show path hides the section it doesn't want.
     */
    private LinearLayout mNoticeContainer;
    private RelativeLayout mNoticePromptContainer;
    private RelativeLayout mNoticeIncidentContainer;
    private ImageView mCloseMapNoticeContainerButton;
    private Button mNoticeYesButton;
    private Button mNoticeNoButton;
    private Button m911Button;
    private Button mArcAngelButton;

    private TextView mNoticeContainerTitle;
    private TextView mNoticeContainerText;
    private TextView mNoticeContainerDateTime;
    private ImageView mNoticeContainerReticle;
    private ImageView mNoticeContainerEdit;
    private ImageView mNoticeContainerToFragmentButton;

    private ImageButton mCalendarButton;

    private TextView mNavBarTitle;
    private TextView mNavBarSubtitle;
    private ImageView mNavBarWarningIcon;
    /**
     * Incident state seen on the previous formatByIncidentStatus call. Comparing it with the
     * current state lets one-time work run only when an incident starts or ends.
     */
    private boolean mWasInIncident;

    /**
     * Tags of every fragment this activity has added to the container. getVisibleFragmentTags
     * inspects only these, and addIfMissing uses them to decide whether a fragment must be
     * created.
     */
    private HashSet<String> mFragmentNameSet = new HashSet<>();
    /**
     * Button-overlay fragment added under the tag "main". Navigating to "map" shows it, and any
     * other navigation hides it.
     */
    private Fragment mMainFragment = null;
    /**
     * Navigation history with the newest tag at the head. onCreate pushes "loading" then "map",
     * navigateToFragment pushes each committed target except "main", and onBackPressed pops two
     * entries and navigates to the second.
     */
    private Deque<String> mBackStack = new ArrayDeque<String>();
    private EventBus mBus = EventBus.getDefault();
    /**
     * Tag given to the last navigateToFragment call. onCreateOptionsMenu and the home button read
     * it to choose the menu and the back-or-drawer behaviour.
     */
    private String mCurrentFragmentTag = "map";
    /**
     * Set when the starting intent names another screen. onMapReady then posts a sticky navigation
     * message instead of switching to the map itself.
     */
    private boolean mForceAlternateView = false;

    /**
     * Public, and also passed to FragmentIncidentUpdate.populateUpdateView, so code outside this
     * class can collapse or expand the panel.
     */
    public SlidingUpPanelLayout mBottomDrawer = null;

    private LinearLayout mUserDrawer = null;
    private LinearLayout mUpdateDrawer = null;
    private LinearLayout mSafezoneDrawer = null;
    private LinearLayout mPerimeterDrawer = null;

    private ImageView mPerimeterDrawerReticle = null;
    private ImageView mPerimeterDrawerClose = null;
    private ImageView mPerimeterDrawerAlarm = null;
    private TextView mPerimeterDrawerLabel= null;

    private ImageView mUpdateDrawerReticle = null;
    private ImageView mUpdateDrawerImage = null;

    private ImageView mSafezoneDrawerReticle =null;
    private ImageView mSafezoneDrawerEdit =null;

    private static final int BORDER_COLOR_SET_BLUE = 1;
    private static final int BORDER_COLOR_SET_YELLOW = 2;
    private static final int BORDER_COLOR_SET_ORANGE = 3;
    private static final int BORDER_COLOR_SET_RED = 4;

    /**
     * Cached state so that displayBorder changes the container margins only when the requested
     * state differs.
     */
    private boolean mBorderDisplayed = false;

    private boolean mUserDrawerVisibile = false;
    /**
     * Only the USER case of the bottom-drawer handler writes this and mUserDrawerVisibile.
     */
    private String mUserDrawerProfileId = null;

    /**
     * Last colour applied to the toolbar, compared in setDisplayBorderColor to skip repeat calls.
     */
    private int mBorderColorDisplayed = 0;

    private TextView mUserDrawerName;
    private TextView mUserDrawerStatus;
    private TextView mUserDrawerTime;
    private TextView mUserDrawerPhoneCountry;
    private TextView mUserDrawerPhone;
    private TextView mUserDrawerEC1Country;
    private TextView mUserDrawerEC1Phone;
    private TextView mUserDrawerEC2Country;
    private TextView mUserDrawerEC2Phone;
    private TextView mUserDrawerCompany;
    private TextView mUserDrawerDoB;
    private TextView mUserDrawerEmail;
    private TextView mUserDrawerCountry;
    private TextView mUserDrawerAddress;
    private TextView mUserDrawerMedical;

    private RelativeLayout mUserDrawerImageContainer;
    private ProgressBar mUserDrawerImageProgress;
    private ProgressBar mUserDrawerProfileProgress;
    private ImageView mUserDrawerProfileImage;
    private ImageView mUserDrawerReticle;




    /**
     * Set by formatByIncidentStatus when it runs before the map is ready. onMapReady then redraws
     * the map contents and reformats, but only when the app is visible and no alternate view was
     * forced.
     */
    private boolean mUpdateMapOnReady = false;
    /**
     * Geohash string from the last MessageZoom. The next Location event that arrives while the map
     * is ready zooms to it and clears it.
     */
    public String mZoomToWhenReady =null;

    //
    // onCreate
    /////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWasInIncident=false;

        mApp = (ArcAngel) getApplication();

        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_main_topdrawer);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // Making the toolbar the support action bar routes invalidateOptionsMenu,
        // onCreateOptionsMenu and the home item through this activity.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // deal with navigation drawer stuff...
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.fragment_drawer);
        // Ties the drawer fragment to the DrawerLayout. The items it reports are read again from
        // the fragment's own field in onNavigationDrawerItemSelected.
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer));
        mNavigationItems = mNavigationDrawerFragment.getMenu();

        mNoticeContainer = (LinearLayout) findViewById(R.id.map_notice_container);
        mNoticePromptContainer = (RelativeLayout) findViewById(R.id.layout_update_status_button_container);
        mNoticeIncidentContainer = (RelativeLayout) findViewById(R.id.layout_update_status_text);
        // The banner starts hidden and appears only through the status-prompt paths.
        mNoticeContainer.setVisibility(View.GONE);

        mNoticeContainerTitle = (TextView) findViewById(R.id.layout_update_status_text_title);
        mNoticeContainerText = (TextView) findViewById(R.id.layout_update_status_content);
        mNoticeContainerDateTime = (TextView) findViewById(R.id.layout_update_status_time);
        mNoticeContainerReticle = (ImageView) findViewById(R.id.layout_update_status_reticle);
        mNoticeContainerEdit = (ImageView) findViewById(R.id.layout_update_edit_incident);
        mNoticeContainerToFragmentButton = (ImageView) findViewById(R.id.layout_update_status_list);

        mCalendarButton = (ImageButton) findViewById(R.id.nav_calendar_button);
        // Starts the calendar manager's updates for future protected events and active events
        // before any screen is shown.
        mApp.mCalendarManager.initiateFutureProtectedEventUpdate();
        mApp.mCalendarManager.initiateActiveEventUpdate();

        mToolbarManager = new ToolbarManager(mToolbar.getMenu(), mToolbar);
        mContainerId = R.id.container;
        // The flag is raised before fragments are added, so drawer selections from here on can
        // navigate.
        mContainerIdReady = true;
        mContainer = (FrameLayout) findViewById(mContainerId);

        if(mMapFragment == null) {
            // The loading screen is added first, so it sits beneath the map in the same container.
            // Its tag is recorded so that hideNonMapFragments hides it on the first navigation to
            // "map".
            getFragmentManager().beginTransaction().add(R.id.container, new LoadingFragment(), "loading").commit();

            mFragmentNameSet.add("loading");
            // The deque head becomes "loading", and then "map" after the push below. That gives
            // onBackPressed a floor of two entries.
            mBackStack.push("loading");

            // The map fragment is added in its own transaction. Each commit here is queued rather
            // than run at once, so the fragments are not yet attached when the code below runs.
            mMapFragment = MapFragment.newInstance();
            mFragmentNameSet.add("map");
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, mMapFragment, "map");
            mBackStack.push("map");
            fragmentTransaction.commit();
            // The callback runs later on the main thread once the map is available. Until then
            // mMap is null and mMapReady is false.
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    Timber.d("Got GoogleMap!!!!!!!!");
                    if(googleMap == null) Timber.e("GoogleMap was null!");
                    mMap = googleMap;
                    mMapReady = true;
                    mMap.setMyLocationEnabled(true);
                    mMap.setBuildingsEnabled(true);
                    mMap.setIndoorEnabled(true);
                    // Marker taps are handed to the incident manager's MapContents listener, which
                    // decides what to show.
                    mMap.setOnMarkerClickListener(new MapContents.ArcAngelMapClickListener(mApp.mIncidentManager.mMapContents));


                    mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                        @Override
                        public void onMapLongClick(LatLng latLng) {
                            // A long press starts a new safezone only when at least one incident
                            // exists and the profile is privileged. Otherwise the press is
                            // ignored.
                            if( (mApp.mIncidentManager.getIncidentCount() > 0) && (mApp.mProfileManager.isPrivileged())) {
                                // vibrate for 200 ms when creating safezone
                                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                vibrator.vibrate(200);
                                // The dialog's message is posted as sticky before the dialog
                                // activity starts, so the dialog receives it when it registers,
                                // even though it is not yet listening.
                                mBus.postSticky(new DialogActivityNewSafezone.MessageNewSafezoneDialog(latLng));
                                startActivity(new Intent(getApplicationContext(), DialogActivityNewSafezone.class));
                            }

                        }
                    });

                    // Normal start: if the app is visible, switch to the map, which pushes "map"
                    // onto the back stack again, and apply any map update deferred by
                    // formatByIncidentStatus.
                    if (!mForceAlternateView) {


                        if (mApp.appIsVisible()) {
                            navigateToFragment("map", null);
                            if (mUpdateMapOnReady) {
                                mApp.mIncidentManager.mMapContents.updateMap(mMap);
                                formatByIncidentStatus();
                            }
                                mForceAlternateView = false;

                        }
                    }
                    else {
                        // When the intent opened another screen, the return to the map goes
                        // through a sticky message. EventBus delivers it to
                        // onEventMainThread(MessageNavigateToFragment) now if the activity is
                        // registered, or at the next registerSticky in onResume.
                        mBus.postSticky(new MessageNavigateToFragment("map", null));
                    }

                }
            });
        }
        mNavBarWarningIcon = (ImageView) findViewById(R.id.nav_incident_status_icon_l);
        mNavBarTitle =  (TextView) findViewById(R.id.nav_incident_status_title);
        mNavBarSubtitle =  (TextView) findViewById(R.id.nav_incident_status_subtitle);

        ImageButton profileButton = (ImageButton) findViewById(R.id.nav_profile_button);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toolbar shortcut closes the navigation drawer first so the new screen is
                // not covered.
                mNavigationDrawerFragment.closeDrawer();
                navigateToFragment("profile", FragmentProfile.class);
            }
        });

        ImageButton mapButton = (ImageButton) findViewById(R.id.nav_map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.closeDrawer();
                // For the "map" tag navigateToFragment ignores the class and shows the existing
                // map and overlay.
                navigateToFragment("map", MapFragment.class);
            }
        });

        // Hidden until MessageCheckCalendarStatus reports a pro user. MainFragment posts that
        // message when its view is created.
        mCalendarButton.setVisibility(View.GONE);
        mCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.closeDrawer();
                navigateToFragment("calendar", FragmentCalendar.class);
            }
        });

        mCloseMapNoticeContainerButton = (ImageView) findViewById(R.id.layout_update_close_button);
        mCloseMapNoticeContainerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("promptissue hideNoticeContainer 7");
                hideNoticeContainer();
            }
        });

        mNoticeYesButton = (Button) findViewById(R.id.layout_update_status_yes);
        mNoticeYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted without sticky, so only subscribers registered right now get the safe
                // answer. The banner closes either way.
                mBus.post(new ReceiverNotificationPress.MessageNotificationPress(ReceiverNotificationPress.PRESS_SAFE));
                Timber.d("promptissue hideNoticeContainer 8");
                hideNoticeContainer();
            }
        });

        mNoticeNoButton = (Button) findViewById(R.id.layout_update_status_no);
        mNoticeNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the yes button, but it sends PRESS_UNSAFE.
                mBus.post(new ReceiverNotificationPress.MessageNotificationPress(ReceiverNotificationPress.PRESS_UNSAFE));
                Timber.d("promptissue hideNoticeContainer 9");
                hideNoticeContainer();
            }
        });

        m911Button = (Button) findViewById(R.id.layout_status_update_911_button);
        m911Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("promptissue hideNoticeContainer 10");
                // The banner closes before the call starts, so it is already gone when the user
                // returns to the app.
                hideNoticeContainer();
                mApp.call911();
            }
        });

        mArcAngelButton = (Button) findViewById(R.id.layout_status_update_arcangel_button);
        mArcAngelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("promptissue hideNoticeContainer 11");
                hideNoticeContainer();
                mApp.placeProCall();
            }
        });

        // The overlay fragment is added last and so is drawn above the map. Its tag is recorded
        // but never pushed onto the back stack.
        mMainFragment=new MainFragment();

        getFragmentManager().beginTransaction().add(R.id.container, mMainFragment, "main").commit();

        mFragmentNameSet.add("main");
        if(mMainFragment.isVisible())
            getFragmentManager().beginTransaction().hide(mMainFragment).commit();

        if(mMapFragment.isVisible())
            getFragmentManager().beginTransaction().hide(mMainFragment).commit();

        // the starting intent may name a fragment to open
        Intent startedWith = getIntent();

        Class<?> fragmentClass = null;
        // The optional "fragment" extra picks a screen to open at start. Each recognised name maps
        // to a tag and a class and sets mForceAlternateView.
        String fragmentName = startedWith.getStringExtra("fragment");

        if( fragmentName  != null) {
            Timber.d("fragmentName = " + fragmentName);
            String fragmentTag = null;
            // An unrecognised name leaves fragmentTag null and mForceAlternateView false, so
            // nothing is navigated here and onMapReady later shows the map normally.
            if (fragmentName.equals("FragmentAbout")) {
                fragmentTag = "info";
                fragmentClass = ActivityAbout.AboutFragment.class;
                mForceAlternateView = true;
            }
            else if( fragmentName.equals("help")) {
                fragmentTag = "help";
                fragmentClass = ActivityAbout.HelpFragment.class;
                mForceAlternateView = true;
            }
            else if (fragmentName.equals("profile")) {
                Timber.d("navigating to FragmentProfile");
                fragmentTag="profile";
                fragmentClass = FragmentProfile.class;
                mForceAlternateView = true;
            }
            else if( fragmentName.equals("newsfeed")) {
                Timber.d("navigating to news fragment");
                fragmentTag = "newsfeed";
                fragmentClass = FragmentNewsfeed.class;
                mForceAlternateView = true;
            }
            else if( fragmentName.equals("calendar")) {
                Timber.d("navigating to calendar fragment");
                fragmentTag="calendar";
                fragmentClass = FragmentCalendar.class;
                mForceAlternateView=true;
            }

            if (fragmentTag != null) {
                // This runs before the map is ready. It adds and shows the named fragment, hides
                // the visible ones and pushes the tag onto the back stack.
                navigateToFragment(fragmentTag, fragmentClass);
            }
        }
        else {
            Timber.e("not sure if we should ever get here");
        }


        // Starts the location service only if the application has no reference to a running
        // instance.
        if (mApp.mServiceLocation == null) {
            startService(new Intent(this, ServiceLocation.class));
        }


        mBottomDrawer =(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The panel is put in HIDDEN and then COLLAPSED, so it starts collapsed until a
        // MessageBottomDrawer expands it.
        mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        mUserDrawer = (LinearLayout) findViewById(R.id.user_drawer_container);
        mUpdateDrawer = (LinearLayout) findViewById(R.id.update_drawer_container);
        mUpdateDrawerImage = (ImageView) findViewById(R.id.update_drawer_image);
        mUpdateDrawerReticle = (ImageView) findViewById(R.id.update_drawer_reticle);
        mSafezoneDrawerReticle = (ImageView) findViewById(R.id.safezone_drawer_reticle);
        mSafezoneDrawer = (LinearLayout) findViewById(R.id.safezone_drawer_container);
        mSafezoneDrawerEdit = (ImageView) findViewById(R.id.safezone_drawer_edit);

        ((ImageView)findViewById(R.id.user_drawer_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four drawer close icons collapse the same shared panel. Which drawer is
                // inside is decided by the MessageBottomDrawer handler.
                mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        ((ImageView)findViewById(R.id.update_drawer_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        ((ImageView)findViewById(R.id.perimeter_drawer_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        ((ImageView)findViewById(R.id.safezone_drawer_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mPerimeterDrawer = (LinearLayout) findViewById(R.id.perimeter_drawer_container);
        mPerimeterDrawerReticle = (ImageView) findViewById(R.id.perimeter_drawer_reticle);
        mPerimeterDrawerAlarm = (ImageView) findViewById(R.id.perimeter_drawer_alarm);

        mUserDrawerName = (TextView) findViewById(R.id.user_drawer_name);
        mUserDrawerStatus = (TextView) findViewById(R.id.user_drawer_status);
        mUserDrawerTime= (TextView) findViewById(R.id.user_drawer_update_time);
        mUserDrawerPhoneCountry = (TextView) findViewById(R.id.user_drawer_phone_country);
        mUserDrawerPhone = (TextView) findViewById(R.id.user_drawer_phone);
        mUserDrawerEC1Country = (TextView) findViewById(R.id.user_drawer_ec1_country);
        mUserDrawerEC1Phone = (TextView) findViewById(R.id.user_drawer_ec1_phone);
        mUserDrawerEC2Country = (TextView) findViewById(R.id.user_drawer_ec2_country);
        mUserDrawerEC2Phone = (TextView) findViewById(R.id.user_drawer_ec2_phone);
        mUserDrawerCompany = (TextView) findViewById(R.id.user_drawer_company);
        mUserDrawerDoB= (TextView) findViewById(R.id.user_drawer_dob);
        mUserDrawerEmail = (TextView) findViewById(R.id.user_drawer_email);
        mUserDrawerCountry = (TextView) findViewById(R.id.user_drawer_country);
        mUserDrawerAddress = (TextView) findViewById(R.id.user_drawer_address);
        mUserDrawerMedical= (TextView) findViewById(R.id.user_drawer_medical);
        mUserDrawerImageContainer = (RelativeLayout) findViewById(R.id.user_drawer_image_container);
        mUserDrawerImageProgress = (ProgressBar) findViewById(R.id.user_drawer_image_progress);
        mUserDrawerProfileProgress = (ProgressBar) findViewById(R.id.user_drawer_info_progress);
        mUserDrawerProfileImage = (ImageView) findViewById(R.id.user_drawer_image);
        mUserDrawerReticle = (ImageView) findViewById(R.id.user_drawer_reticle);
        }

    //
    // Notice Handling
    /////////////////////

    public static class MessageMainActivityStatusPrompt {
        /**
         * Selects the banner mode in onEventMainThread(MessageMainActivityStatusPrompt). True
         * shows only the yes/no prompt. False with a null incident shows the primary incident. A
         * non-null incident shows that incident.
         */
        public boolean mDisplayOnlyPrompt = false;
        public Model.Entities_incident mIncident = null;

        public MessageMainActivityStatusPrompt() {
            // default contructor
        }
        /**
         * Used to ask for a status without incident details. mIncident stays null.
         */
        public MessageMainActivityStatusPrompt(boolean displayOnlyPrompt) {
            mDisplayOnlyPrompt = displayOnlyPrompt;
        }
        /**
         * Carries a specific incident to display. mDisplayOnlyPrompt is forced false so the
         * incident branch is taken.
         */
        public MessageMainActivityStatusPrompt(Model.Entities_incident incident) {
            mDisplayOnlyPrompt = false;
            mIncident = incident;
        }
    }

    /**
     * Besides hiding the banner, this makes both inner sections visible again, undoing whichever
     * one a show path hid. Each show path therefore starts from the full layout.
     */
    private void hideNoticeContainer() {
        mNoticeContainer.setVisibility(View.GONE);
        mNoticePromptContainer.setVisibility(View.VISIBLE);
        mNoticeIncidentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the incident section and leaves the prompt section in whatever state it was last
     * set to. That is visible after any hideNoticeContainer call.
     */
    private void showStatusPromptNoIncident() {
        mNoticeIncidentContainer.setVisibility(View.GONE);
        mNoticeContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the banner from the incident manager's primary incident and refreshes the call
     * buttons. It does not change either inner section, so both show after a prior
     * hideNoticeContainer.
     */
    private void showStatusPromptWithIncident() {
        set911ButtonVisibility();
        setProCallButtonVisibility();

        mNoticeContainer.setVisibility(View.VISIBLE);
        mNoticeContainerTitle.setText(mApp.mIncidentManager.getPrimaryIncidentTitle());
        mNoticeContainerText.setText(mApp.mIncidentManager.getPrimaryIncidentText());
        mNoticeContainerDateTime.setText(mApp.formattedDateTime("yyyy-MM-dd h:mm:ss a", mApp.mIncidentManager.getPrimaryIncidentDate()));
        // Listeners are replaced on every call, so the banner always acts on the incident it
        // currently shows.
        mNoticeContainerToFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("promptissue hideNoticeContainer 12");
                hideNoticeContainer();
                navigateToFragment("incidents", FragmentIncidents.class);
            }
        });

        mNoticeContainerReticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("promptissue hideNoticeContainer 13");
                hideNoticeContainer();
                mApp.mIncidentManager.zoomPrimaryIncident(mMap);
            }
        });

        // Zooms to the primary incident right away and switches to the map so the zoom is seen
        // behind the banner.
        mApp.mIncidentManager.zoomPrimaryIncident(mMap);
        navigateToFragment("map", null);

        // The edit icon appears only when the incident manager says the primary incident can be
        // managed. Otherwise its listener is removed as well as the icon hidden.
        if(mApp.mIncidentManager.primaryIncidentManageable()) {
            mNoticeContainerEdit.setVisibility(View.VISIBLE);
            mNoticeContainerEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBus.postSticky(new DialogActivityIncident.MessageIncidentDialog(mApp.mIncidentManager.getPrimaryIncident()));
                    startActivity(new Intent(getApplicationContext(), DialogActivityIncident.class));
                }
            });
        }
        else {
            mNoticeContainerEdit.setVisibility(View.INVISIBLE);
            mNoticeContainerEdit.setOnClickListener(null);
        }
    }

    //
    // Border and image handling
    //////////////////////////////

    private void displayBorder(boolean display) {
        // Nothing changes when the requested state equals mBorderDisplayed. Otherwise the
        // container margins become 5 px on every side when shown, or 0 when hidden, and the state
        // is cached.
        if(display != mBorderDisplayed) {
            ViewGroup.MarginLayoutParams p =  (ViewGroup.MarginLayoutParams) mContainer.getLayoutParams();
            if (display) {
                p.setMargins(5,5,5,5);
            } else {
                p.setMargins(0,0,0,0);
            }

            mContainer.setLayoutParams(p);
            mBorderDisplayed = display;
        }
    }

    /**
     * Tests only the lower-cased suffix. "Photo.JPG" gives true, "scan.jpeg" gives false, and a
     * name merely ending in the letters "png", such as "xpng", also gives true.
     */
    private boolean isImage(String name) {
        return name.toLowerCase().endsWith("png") || name.toLowerCase().endsWith("jpg");
    }

    //
    // bottom drawer contents and bus messages
    ////////////////////////////////////////////
    private void eraseUserDrawerProfileContents() {

        // Hides every profile field and shows the profile progress bar while the profile is still
        // loading. populateUserDrawerProfileContents reverses this.
        mUserDrawerName.setVisibility(View.INVISIBLE);
        mUserDrawerStatus.setVisibility(View.INVISIBLE);
        mUserDrawerTime.setVisibility(View.INVISIBLE);
        mUserDrawerPhoneCountry.setVisibility(View.INVISIBLE);
        mUserDrawerPhone.setVisibility(View.INVISIBLE);
        mUserDrawerEC1Country.setVisibility(View.INVISIBLE);
        mUserDrawerEC1Phone.setVisibility(View.INVISIBLE);
        mUserDrawerEC2Country.setVisibility(View.INVISIBLE);
        mUserDrawerEC2Phone.setVisibility(View.INVISIBLE);
        mUserDrawerCompany.setVisibility(View.INVISIBLE);
        mUserDrawerDoB.setVisibility(View.INVISIBLE);
        mUserDrawerEmail.setVisibility(View.INVISIBLE);
        mUserDrawerCountry.setVisibility(View.INVISIBLE);
        mUserDrawerAddress.setVisibility(View.INVISIBLE);
        mUserDrawerMedical.setVisibility(View.INVISIBLE);
        mUserDrawerProfileProgress.setVisibility(View.VISIBLE);

    }

    /**
     * Needs userInfo.mProfile to be non-null. Callers check it, since its attributes are read
     * without a check.
     */
    private void populateUserDrawerProfileContents(MapContents.UserInformationCacheEntry userInfo) {

        Model.ProfileAttributes attributes = userInfo.mProfile.attributes;



        mUserDrawerName.setVisibility(View.VISIBLE);
        mUserDrawerName.setText(attributes.name);

        mUserDrawerStatus.setVisibility(View.VISIBLE);
        // Status and update time come from the incident manager's affected-users map, keyed by
        // profile id, not from the cached profile. The lookup assumes the id is present in that
        // map.
        mUserDrawerStatus.setText(mApp.mIncidentManager.getAffectedUsers().get(userInfo.mProfile.id).status.toUpperCase());

        mUserDrawerTime.setVisibility(View.VISIBLE);
        mUserDrawerTime.setText(mApp.formattedDateTime("yyyy-MM-dd h:mm:ss a", mApp.mIncidentManager.getAffectedUsers().get(userInfo.mProfile.id).createdAt));

        mUserDrawerPhoneCountry.setVisibility(View.VISIBLE);
        // A missing phone blanks both the country-code and number views rather than leaving the
        // previous user's values.
        if (attributes.phone != null) {
            mUserDrawerPhoneCountry.setText(attributes.phone.countryCode);
            mUserDrawerPhone.setText(attributes.phone.number);
        }
        else {
            mUserDrawerPhoneCountry.setText("");
            mUserDrawerPhone.setText("");
        }
        mUserDrawerPhone.setVisibility(View.VISIBLE);


        mUserDrawerEC1Country.setVisibility(View.VISIBLE);
        mUserDrawerEC1Phone.setVisibility(View.VISIBLE);
        mUserDrawerEC2Country.setVisibility(View.VISIBLE);
        mUserDrawerEC2Phone.setVisibility(View.VISIBLE);
        // Only the first two emergency contacts are shown. With 0 all four views are blanked; with
        // 1 the second pair is blanked; with 3 contacts, indexes 0 and 1 are shown and index 2 is
        // ignored.
        if(attributes.emergencyContacts.size() ==0) {
            mUserDrawerEC1Country.setText("");
            mUserDrawerEC1Phone.setText("");
            mUserDrawerEC2Country.setText("");
            mUserDrawerEC2Phone.setText("");
        }
        else if (attributes.emergencyContacts.size() ==1){
            mUserDrawerEC1Country.setText(attributes.emergencyContacts.get(0).countryCode);
            mUserDrawerEC1Phone.setText(attributes.emergencyContacts.get(0).number);
            mUserDrawerEC2Country.setText("");
            mUserDrawerEC2Phone.setText("");
        }
        else {
            mUserDrawerEC1Country.setText(attributes.emergencyContacts.get(0).countryCode);
            mUserDrawerEC1Phone.setText(attributes.emergencyContacts.get(0).number);
            mUserDrawerEC2Country.setText(attributes.emergencyContacts.get(1).countryCode);
            mUserDrawerEC2Phone.setText(attributes.emergencyContacts.get(1).number);
        }

        mUserDrawerCompany.setVisibility(View.VISIBLE);
        mUserDrawerCompany.setText(attributes.company);

        mUserDrawerDoB.setVisibility(View.VISIBLE);
        // A null date of birth becomes blank text. Otherwise it is formatted as date only, without
        // a time.
        if (attributes.dob == null) {
            mUserDrawerDoB.setText("");
        }
        else {
            mUserDrawerDoB.setText(mApp.formattedDateTime("yyyy-MM-dd", attributes.dob));
        }

        mUserDrawerEmail.setVisibility(View.VISIBLE);
        mUserDrawerEmail.setText(attributes.email);
        mUserDrawerCountry.setVisibility(View.VISIBLE);
        mUserDrawerCountry.setText(attributes.country);
        mUserDrawerAddress.setVisibility(View.VISIBLE);
        mUserDrawerAddress.setText(attributes.address);
        mUserDrawerMedical.setVisibility(View.VISIBLE);
        mUserDrawerMedical.setText(attributes.medical);

        // The progress bar is hidden only after every field is filled, so it stays up if a lookup
        // above throws.
        mUserDrawerProfileProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets the picture to the default contact drawable, then sets the spinner. It stays visible
     * while the profile or its attributes are unknown, or when a photo exists but is not yet on
     * file. It hides only when the profile is known to have no photo.
     */
    private void eraseUserDrawerProfilePhoto(Model.Profile profile) {

        mUserDrawerProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.contactd));

        if (profile == null) {
             mUserDrawerImageProgress.setVisibility(View.VISIBLE);
        }
        else if (profile.attributes == null) {
            mUserDrawerImageProgress.setVisibility(View.VISIBLE);
        }
        else {
            if (profile.attributes.photo == null) {
               mUserDrawerImageProgress.setVisibility(View.INVISIBLE);
            }
            else {
                mUserDrawerImageProgress.setVisibility(View.VISIBLE);
            }
        }

    }

    private void populateUserDrawerPhoto(MapContents.UserInformationCacheEntry userEntry) {
        // Decodes the cached file on the main thread. If the file can't be decoded, BitmapFactory
        // returns null and the view is left without an image.
        mUserDrawerProfileImage.setImageBitmap(BitmapFactory.decodeFile(userEntry.mProfileImageFile.getAbsolutePath()));
        mUserDrawerImageProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Refreshes only the drawer that is currently showing this profile. The flag and the id are
     * set together in the USER case of onEventMainThread(MessageBottomDrawer). A user who has
     * left the affected users has no status to show, so that drawer is left as it is.
     */
    public void onEventMainThread(MapContents.MessageUserInformationUpdate msg) {
        // mUserDrawerVisibile is tested first, so mUserDrawerProfileId is only dereferenced after
        // the USER case has assigned it.
        if (mUserDrawerVisibile && mUserDrawerProfileId.equals(msg.mProfileId)
                && mApp.mIncidentManager.getAffectedUsers().containsKey(msg.mProfileId)) {
            MapContents.UserInformationCacheEntry userEntry = mApp.mIncidentManager.mMapContents.getUserInformationCachEntry(msg.mProfileId);

            // Text and photo are refreshed separately, because a profile and its image file can
            // arrive in either order.
            if (userEntry.mProfile != null)
                populateUserDrawerProfileContents(userEntry);

            if (userEntry.mProfileImageFile != null)
                populateUserDrawerPhoto(userEntry);
            else
                eraseUserDrawerProfilePhoto(userEntry.mProfile);
        }

    }

    /**
     * type selects which payload field the handler reads: userLocation for USER, safezone for
     * SAFEZONE, update for UPDATE and perimeter for PERIMETER. The other fields are left null.
     */
    public static class MessageBottomDrawer {
        public static final int USER=0;
        public static final int SAFEZONE=1;
        public static final int UPDATE=2;
        public static final int PERIMETER=3;

        public int type;
        public Model.Entities_userLocation userLocation = null;
        public Model.Entities_safezone safezone = null;
        public Model.Entities_incidentUpdate update = null;
        public Model.Entities_perimeter perimeter= null;
    }

    /**
     * Empty message. Its handler collapses the bottom panel and hides the notice banner.
     */
    public static class MessageHideTopAndBottomDrawers {
    }

    /**
     * Each case hides the three other drawers and shows and fills its own. After the switch every
     * message hides the banner, drops its sticky copy and expands the panel. An unknown type
     * changes no drawer but still expands whatever was last shown.
     */
    public void onEventMainThread(final MessageBottomDrawer msg) {
        switch(msg.type) {
            case MessageBottomDrawer.USER:
                mUpdateDrawer.setVisibility(View.GONE);
                mSafezoneDrawer.setVisibility(View.GONE);
                mPerimeterDrawer.setVisibility(View.GONE);
                mUserDrawer.setVisibility(View.VISIBLE);

                // The cache entry is looked up by profile id. Its profile may still be null while
                // it loads, which selects the placeholder branch.
                MapContents.UserInformationCacheEntry userEntry = mApp.mIncidentManager.mMapContents.getUserInformationCachEntry(msg.userLocation.profileId);
                if (userEntry.mProfile == null) {
                    eraseUserDrawerProfileContents();
                    eraseUserDrawerProfilePhoto(null);
                    // The reticle listener, mUserDrawerProfileId and mUserDrawerVisibile are still
                    // set below, so the drawer fills in when the profile's update arrives.
                }
                else {
                    populateUserDrawerProfileContents(userEntry);

                    // A known profile with no image file yet shows the default picture with a
                    // spinner or not, depending on whether the profile has a photo.
                    if (userEntry.mProfileImageFile == null) {
                        Timber.d("erasing");
                        eraseUserDrawerProfilePhoto(userEntry.mProfile);
                    }
                    else if (userEntry.mProfileImageFile.getAbsolutePath() == null) {
                        Timber.d("erasing");
                        eraseUserDrawerProfilePhoto(userEntry.mProfile);
                    }
                    else {
                        Timber.d( "PHOTO: "+ userEntry.mProfileImageFile.getAbsolutePath());
                        populateUserDrawerPhoto(userEntry);
                    }
                }

                // The listener captures this message, so it zooms to the location of the user
                // currently shown. It is replaced each time a user is opened.
                mUserDrawerReticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Zooming happens only when the map is ready, while the panel collapses in
                        // either case, so the map is uncovered.
                        if (mMapReady) {
                            mApp.mIncidentManager.mMapContents.zoomToBounds(msg.userLocation.finalGeoHash, mApp.mServiceLocation.getCurrentLocation(), mMap);
                        }
                        mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });

                mUserDrawerProfileId = msg.userLocation.profileId;
                mUserDrawerVisibile = true;

                break;
            case MessageBottomDrawer.SAFEZONE:
                mUserDrawer.setVisibility(View.GONE);
                mUpdateDrawer.setVisibility(View.GONE);
                mPerimeterDrawer.setVisibility(View.GONE);
                mSafezoneDrawer.setVisibility(View.VISIBLE);

                // The safezone management section is hidden each time a safezone is opened.
                LinearLayout managementContainer = (LinearLayout) findViewById(R.id.safezone_drawer_mgmt_container);
                managementContainer.setVisibility(View.GONE);

                TextView safezoneDescription = (TextView) findViewById(R.id.safezone_drawer_description);
                safezoneDescription.setText(msg.safezone.description);
                TextView safezoneLabel = (TextView) findViewById(R.id.safezone_drawer_label);
                safezoneLabel.setText(msg.safezone.label);

                mSafezoneDrawerReticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mMapReady) {
                            mApp.mIncidentManager.mMapContents.zoomToBounds(msg.safezone.finalGeoHash, mApp.mServiceLocation.getCurrentLocation(), mMap);
                        }

                        mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                // The edit icon and its dialog are offered only when the safezone's canManage flag
                // is set. The sticky post before startActivity lets the dialog read the safezone
                // once it registers.
                if (msg.safezone.canManage) {
                    mSafezoneDrawerEdit.setVisibility(View.VISIBLE);
                    mSafezoneDrawerEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mBus.postSticky(new DialogActivitySafezone.MessageSafezoneDialog(msg.safezone));
                            startActivity(new Intent(getApplicationContext(), DialogActivitySafezone.class));
                        }
                    });
                }
                else {
                    mSafezoneDrawerEdit.setVisibility(View.INVISIBLE);
                }
                break;
            case MessageBottomDrawer.UPDATE:
                mUserDrawer.setVisibility(View.GONE);
                mSafezoneDrawer.setVisibility(View.GONE);
                mPerimeterDrawer.setVisibility(View.GONE);
                mUpdateDrawer.setVisibility(View.VISIBLE);
                // The update drawer is filled by FragmentIncidentUpdate, which receives the bus,
                // the panel and this activity so its own controls can act on them.
                FragmentIncidentUpdate.populateUpdateView(mUpdateDrawer, msg.update, mBus, mBottomDrawer, this, mApp);
                break;

                case MessageBottomDrawer.PERIMETER:
                    mUserDrawer.setVisibility(View.GONE);
                    mUpdateDrawer.setVisibility(View.GONE);
                    mSafezoneDrawer.setVisibility(View.GONE);
                    mPerimeterDrawer.setVisibility(View.VISIBLE);

                    TextView perimeterLabel = (TextView) findViewById(R.id.perimeter_drawer_label);
                    perimeterLabel.setText(msg.perimeter.label);

                    mPerimeterDrawerReticle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mMapReady) {
                                mApp.mIncidentManager.mMapContents.zoomToBounds(msg.perimeter.finalGeoHash, mApp.mServiceLocation.getCurrentLocation(), mMap);
                            }

                            mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }
                    });

                    // The alarm icon collapses the panel before opening the perimeter dialog,
                    // which gets this perimeter through a sticky message.
                    mPerimeterDrawerAlarm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            mBus.postSticky(new DialogActivityPerimeter.MessagePerimeterDialog(msg.perimeter));
                            startActivity(new Intent(getApplicationContext(), DialogActivityPerimeter.class));
                        }
                    });

                    break;



        }
        Timber.d("promptissue hideNoticeContainer 14");
        hideNoticeContainer();
        // Removing the sticky copy stops the drawer from reopening on the next onResume, because
        // registerSticky would replay it.
        mBus.removeStickyEvent(msg);
        mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }


    /**
     * color is a packed ARGB colour given to setBackgroundColor, not one of the
     * BORDER_COLOR_SET constants. The cache starts at 0, so a first request for colour 0 (fully
     * transparent) is skipped.
     */
    private void setDisplayBorderColor(int color) {
        if(color != mBorderColorDisplayed) {
            mToolbar.setBackgroundColor(color);
            mBorderColorDisplayed = color;
        }
    }

    /**
     * Called on resume, on each incident change and from onMapReady. For example, the first call
     * during an incident, with mWasInIncident false, shows the warning icon, may prompt and resets
     * the buttons. A later call during that incident only refreshes text and colour. The first
     * call after it clears hides the icon, collapses the panel and hides the banner.
     */
    private void formatByIncidentStatus() {
        Timber.d("promptissue formatByIncidentStatus()");
        if (mApp.mIncidentManager.inActiveIncident()) {
            mNavBarTitle.setText(mApp.mIncidentManager.getPrimaryIncidentTitle());
            mNavBarSubtitle.setText(getString(R.string.nav_incident_status_subtitle_prefix) + mApp.formattedDateTime("yyyy-MM-dd h:mm:ss a", mApp.mIncidentManager.getPrimaryIncidentDate()));
            mToolbar.setTitle(mApp.mIncidentManager.getPrimaryIncidentTitle());
            mToolbar.setSubtitle(mApp.formattedDateTime("yyyy-MM-dd h:mm a", mApp.mIncidentManager.getPrimaryIncidentDate()));
            mToolbar.setSubtitleTextAppearance(this, R.style.subtitle_style);
            // The toolbar colour comes from the incident manager and is reapplied on every call
            // during an incident, so colour changes mid-incident show up. setDisplayBorderColor
            // skips unchanged values.
            setDisplayBorderColor(mApp.mIncidentManager.getCurrentColor());
            if (mWasInIncident == false) {
                mNavBarWarningIcon.setVisibility(View.VISIBLE);
                // Prompts for a status only when the manager asks for one and the primary incident
                // is not pending. promptedForStatus is recorded first so a later call does not
                // prompt again.
                if (mApp.mIncidentManager.promptForStatus() && !mApp.mIncidentManager.primaryIncidentIsPending()) {
                    // we want to be sure to do this only the first time...
                    mApp.mIncidentManager.promptedForStatus();
                    Timber.d("promptissue showing status prompt w/incident");
                    showStatusPromptWithIncident();
                }
                // The no-argument message closes MainFragment's button panels. Because the ENABLE
                // or DISABLE message posted at the end has the same type, it replaces this one as
                // the sticky copy a later registration receives.
                mBus.postSticky(new MainFragment.MessageResetButtons());
                getSupportActionBar().invalidateOptionsMenu();

            }
        }

        // This is a separate test, not an else branch. Both blocks read the incident manager's
        // current state, so exactly one of them runs unless that state changes between the two
        // reads.
        if (mApp.mIncidentManager.inActiveIncident() == false) {
            Timber.d("promptissue inactive");
            mNavBarTitle.setText(getString(R.string.nav_incident_status_title_all_clear));
            mNavBarSubtitle.setText(getString(R.string.nav_incident_status_subtitle_prefix) + mApp.formattedCurrentDateTime("yyyy-MM-dd h:mm:ss a"));
            mToolbar.setTitle(R.string.nav_incident_status_title_all_clear);
            mToolbar.setSubtitle(mApp.formattedCurrentDateTime("yyyy-MM-dd h:mm a"));
            mToolbar.setSubtitleTextAppearance(this, R.style.subtitle_style);
            if (mWasInIncident) {
                mNavBarWarningIcon.setVisibility(View.INVISIBLE);
                // On leaving an incident the colour is set once from the manager, and the panel
                // and banner are closed so no incident details stay on screen.
                setDisplayBorderColor(mApp.mIncidentManager.getCurrentColor());
                mBus.postSticky(new MainFragment.MessageResetButtons());
                getSupportActionBar().invalidateOptionsMenu();
                mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                Timber.d("promptissue hideNoticeContainer 1");
                hideNoticeContainer();
            }
        }


        // Without a ready map the redraw is deferred through mUpdateMapOnReady, which onMapReady
        // checks.
        if (mMapReady && mMap != null) {
            mApp.mIncidentManager.mMapContents.updateMap(mMap);
        }
        else{
            mUpdateMapOnReady = true;
        }
        // Recorded after both blocks so the next call can detect the transition into or out of an
        // incident.
        mWasInIncident = mApp.mIncidentManager.inActiveIncident();

        // Always ends by telling MainFragment whether the user is inside a manageable perimeter.
        // Its handler then shows or hides the management button.
        if (mApp.mIncidentManager.inManageablePerimeters()) {
            Timber.d("manageable explicitly posting");
            mBus.postSticky(new MainFragment.MessageResetButtons(MainFragment.MessageResetButtons.ENABLE));}
        else
            mBus.postSticky(new MainFragment.MessageResetButtons(MainFragment.MessageResetButtons.DISABLE));
    }

    /**
     * Closes both the bottom panel and the notice banner, and drops the sticky copy so a resume
     * doesn't close them again.
     */
    public void onEventMainThread(MessageHideTopAndBottomDrawers msg) {
        mBus.removeStickyEvent(msg);
        mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        Timber.d("promptissue hideNoticeContainer 2");
        hideNoticeContainer();
    }

    //
    // Reacting to incident changes and updating display appropriately
    /////////////////////////////////////////////////////////////////////

    public void onEventMainThread(IncidentManager.MessageIncidentChange msg) {
        // Every incident change reformats the whole screen. Nothing here reads the message
        // contents.
        formatByIncidentStatus();
    }

    //
    // Fragment control
    /////////////////////

    private boolean taggedFragmentIsVisible(String name) {
        boolean rtn = false;
        Fragment f = getFragmentManager().findFragmentByTag(name);
        if (f != null) {
            Timber.d("not null");
            rtn = f.isVisible();
        }
        return rtn;
    }

    /**
     * Only tags recorded in mFragmentNameSet are checked. A fragment whose add is committed but
     * not yet executed is not found by tag and is left out of the result.
     */
    private HashSet<String> getVisibleFragmentTags() {
        HashSet<String> rtn = new HashSet<String>();
        for (String tag : mFragmentNameSet) {
            Fragment f = getFragmentManager().findFragmentByTag(tag);
            if (f != null) {
                if (f.isVisible()) {
                    Timber.d("IS VISIBLE:" + tag);
                    rtn.add(tag);
                }
            }
        }
        return rtn;
    }

    /**
     * Hides the map and overlay only if they are currently visible, adding those steps to the
     * caller's transaction without committing it.
     */
    private FragmentTransaction hideMapFragments(FragmentTransaction ft) {
        HashSet<String> visibleFragments = getVisibleFragmentTags();
        if (visibleFragments.contains("map") || visibleFragments.contains("main")) {
            if (visibleFragments.contains("map")) {
                ft.hide(mMapFragment);
            }
            if (visibleFragments.contains("main")) {
                ft.hide(mMainFragment);
            }
        }
        return ft;
    }

    /**
     * Queues a hide for every visible recorded fragment other than "map" and "main", including
     * "loading". The caller commits the transaction.
     */
    private FragmentTransaction hideNonMapFragments(FragmentTransaction ft, FragmentManager fm) {
        HashSet<String> visibleFragments = getVisibleFragmentTags();
        for (String vf : visibleFragments) {
            if (vf.equals("map") || vf.equals("main"))
                continue;
            ft.hide(fm.findFragmentByTag(vf));
        }
        return ft;
    }

    private FragmentTransaction ensureMapFragmentsVisible(FragmentTransaction ft, FragmentManager fm) {
        getVisibleFragmentTags();
        // Queues show for both "map" and "main" whether or not they are already visible. The
        // navigation transaction is therefore never empty, so every navigation to "map" pushes
        // "map" onto the back stack.
        ft.show(fm.findFragmentByTag("map"));
        ft.show(fm.findFragmentByTag("main"));
        return ft;
    }

    /**
     * Returns true only when it created and committed a new fragment for the tag. A recorded tag,
     * or a failed instantiation, returns false, and the caller then shows the existing fragment
     * found by tag.
     */
    private boolean addIfMissing(String tag, Class<?> fragmentClass) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (!mFragmentNameSet.contains(tag)) {
            try {
                // Fragment classes need a public no-argument constructor for newInstance. On
                // failure the error is logged, the tag stays unrecorded and the transaction stays
                // empty.
                ft.add(R.id.container, (Fragment) fragmentClass.newInstance(), tag);
                mFragmentNameSet.add(tag);
            } catch (java.lang.InstantiationException ex) {
                Timber.e("nav drawer error instantiating: " + ex.getMessage());
            } catch (IllegalAccessException ex) {
                Timber.e("nav drawer access exception, error instantiating: " + ex.getMessage());
            }
        }

        boolean rtn = false;
        // The add is committed in its own transaction ahead of the caller's. An added fragment is
        // visible by default, so it needs no separate show.
        if (!ft.isEmpty()) {
            ft.commit();
            rtn = true;
        }

        return rtn;
    }

    /**
     * Queues a hide for each visible recorded fragment except the target tag, and returns the same
     * transaction for the caller to commit.
     */
    private FragmentTransaction hideAllBut(FragmentTransaction ft, FragmentManager fm, String tag) {
        Timber.d("in hideAllBut");
        HashSet<String> vfrags = getVisibleFragmentTags();
        for (String frag_tag : vfrags) {
            Timber.d("-" + frag_tag);
            if (!frag_tag.equals(tag)) {
                Timber.d("--" + frag_tag);
                Timber.d("hiding: " + frag_tag);
                ft = ft.hide(fm.findFragmentByTag(frag_tag));
            }
        }
        Timber.d("leavign hideAllBut");
        return ft;
    }

    /**
     * A null fragmentClass works only for "map" or for a tag added before, as in back navigation.
     * For example, opening "profile" for the first time commits its add, hides map, overlay and
     * loading, and pushes "profile" onto the back stack.
     */
    private void navigateToFragment(String fragmentTag, Class<?> fragmentClass) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fragmentTag.equals("map")) {
            ft = ensureMapFragmentsVisible(ft, fm);
            ft = hideNonMapFragments(ft, fm);
        } else {
            // Leaving the map collapses the bottom panel and hides the banner, so map-specific
            // panels don't stay over another screen.
            if (mBottomDrawer != null)
                mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

            Timber.d("promptissue hideNoticeContainer 3");
            hideNoticeContainer();

            // A new fragment is visible as soon as it is added, while an existing one was hidden
            // and must be shown in this transaction.
            if (!addIfMissing(fragmentTag, fragmentClass)) {
                ft.show(fm.findFragmentByTag(fragmentTag));
            }

            ft = hideAllBut(ft, fm, fragmentTag);

        }

        // The tag is pushed only when something is committed, and "main" is never pushed.
        // Otherwise onBackPressed could land on the overlay alone.
        if (!ft.isEmpty()) {
            if (!fragmentTag.equals("main")) {
                mBackStack.push(fragmentTag);
            }
            ft.commit();
        }

        // The current tag is recorded and the menu is redrawn even when nothing was committed, so
        // the toolbar matches the requested screen.
        mCurrentFragmentTag = fragmentTag;
        getSupportActionBar().invalidateOptionsMenu();
    }

    //
    // lifecycle
    /////////////

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("main activity on resume");
        // Registering for sticky events first makes the bus replay the latest sticky message of
        // each handled type, such as pending navigations or bottom-drawer requests, before the
        // screen is reformatted.
        mBus.registerSticky(this);
        mApp.setAppIsVisible(true);
        formatByIncidentStatus();
        // The visibility message is posted as sticky, so subscribers that register later still
        // learn the current state.
        mBus.postSticky(new MessageAppVisibilityChange(true));
    }

    @Override
    public void onPause() {
        // The app is marked invisible and the message is posted before unregistering, so that
        // onMapReady and the Location handler skip UI work while paused. Sticky messages posted
        // during the pause wait for onResume.
        mApp.setAppIsVisible(false);
        mBus.postSticky(new MessageAppVisibilityChange(false));
        mBus.unregister(this);
        super.onPause();
    }

    //
    // action bar setup
    /////////////////////

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Timber.d("oncreateoptionsmenu");
        // The menu is built from the current screen tag, the incident state, the pro status and
        // whether a calendar event is active. Each invalidateOptionsMenu call rebuilds it.
        mToolbarManager.DrawToolBarMenu(mCurrentFragmentTag, mApp.mIncidentManager.inActiveIncident(), mApp.mProfileManager.getProUserStatus(), mApp.mCalendarManager.inActiveEvent());
        return true;
    }

    //
    // action bar event callbacks
    ///////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Timber.e("ITEM: " + id + " " + android.R.id.home);
        if (id == android.R.id.home) {
            // Home acts as back on screens ToolbarManager marks for back navigation, and opens the
            // navigation drawer on all others.
            if (ToolbarManager.isBackNavFragment(mCurrentFragmentTag)) {
                onBackPressed();
            } else {
                mNavigationDrawerFragment.openDrawer();
            }
        }
        // The item ids are the ToolbarManager actions. The report actions and the help e-mail do
        // nothing here.
        if (id == ToolbarManager.ACTION_ACTIVATE_PERIMETER) {
            // Activating a perimeter from the toolbar just runs back navigation.
            onBackPressed();
        } else if (id == ToolbarManager.ACTION_REPORT_APPROVE) {
        } else if (id == ToolbarManager.ACTION_REPORT_REJECT) {
        } else if (id == ToolbarManager.ACTION_REPORT_EDIT) {
        } else if (id == ToolbarManager.ACTION_PROFILE_SAVE) {
            // Posted without sticky, so only a registered profile fragment saves. The screen then
            // returns to the map at once.
            mBus.post(new FragmentProfile.MessageProfileSaveButtonPressed());
            navigateToFragment("map", null);
        } else if (id == ToolbarManager.ACTION_EMAIL_HELP) {
        } else if (id == ToolbarManager.ACTION_SAVE_INCIDENT_UPDATE) {
            // Forwards the click to the incident report fragment, which exists only after
            // ACTION_CREATE_INCIDENT_UPDATE has navigated to it.
            android.app.Fragment reportFragment = getFragmentManager().findFragmentByTag("create_incident_report");
            reportFragment.onOptionsItemSelected(item);
        } else if (id == ToolbarManager.ACTION_UPDATE_STATUS) {
            Timber.d("promptissue hideNoticeContainer 4");
            hideNoticeContainer();
            mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            // The banner is reset first, then shown with only the yes/no prompt, and the bottom
            // panel is collapsed so it does not overlap.
            showStatusPromptNoIncident();
        } else if( id == ToolbarManager.ACTION_CREATE_INCIDENT_UPDATE) {
            navigateToFragment("create_incident_report", FragmentCreateIncidentReport.class);
        } else if (id == ToolbarManager.ACTION_CALL_ARCANGEL) {
            mApp.placeProCall();
        } else if (id == ToolbarManager.ACTION_CALENDAR_CHECKIN) {
            // The check-in is sent with the location service's current location.
            mApp.mApiClient.calendarEventCheckin(mApp.mServiceLocation.getCurrentLocation());
        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    //
    // bottom button configuration
    ////////////////////////////////

    public static class MessageCheckCalendarStatus {
    }

    /**
     * Shows the calendar shortcut only for pro users, and drops the sticky copy so it is not
     * replayed on resume.
     */
    public void onEventMainThread(MessageCheckCalendarStatus msg){
        mBus.removeStickyEvent(msg);
        if (mApp.mProfileManager.getProUserStatus()) {
            mCalendarButton.setVisibility(View.VISIBLE);
        }
        else {
            mCalendarButton.setVisibility(View.GONE);
        }
    }

    /**
     * Three modes follow the message fields: prompt only, the primary incident, or the incident
     * carried in the message. The message isn't removed from the sticky store.
     */
    public void onEventMainThread(MessageMainActivityStatusPrompt msg) {
        if (msg.mDisplayOnlyPrompt) {
            showStatusPromptNoIncident();
        }
        else if (msg.mIncident == null) {
            showStatusPromptWithIncident();
        }
        else {
            mNoticeContainerTitle.setText(msg.mIncident.label);
            // The geohash is copied into a final local so the reticle listener zooms to this
            // incident even after another message replaces the banner.
            final String geoHash = msg.mIncident.finalGeoHash;
            mNoticeContainerDateTime.setText(mApp.formattedDateTime("yyyy-MM-dd h:mm:ss a", msg.mIncident.updatedAt));
            mNoticeContainerText.setText(msg.mIncident.description);
            mNoticeContainerReticle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timber.d("promptissue hideNoticeContainer 5");
                    hideNoticeContainer();
                    mApp.mIncidentManager.mMapContents.zoomToBounds(geoHash, mApp.mServiceLocation.getCurrentLocation(), mMap);
                }
            });
            mNoticeContainerToFragmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This listener does not hide the banner itself, but navigating to a screen
                    // other than "map" hides it anyway.
                    navigateToFragment("incidents", FragmentIncidents.class);
                }
            });
            // The edit icon is offered only when the incident's canClear flag is set. Otherwise
            // its listener is removed too.
            if (msg.mIncident.canClear) {
                mNoticeContainerEdit.setVisibility(View.VISIBLE);
                mNoticeContainerEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBus.postSticky(new DialogActivityIncident.MessageIncidentDialog(msg.mIncident));
                        startActivity(new Intent(getApplicationContext(), DialogActivityIncident.class));
                    }
                });
            }
            else {
                mNoticeContainerEdit.setVisibility(View.INVISIBLE);
                mNoticeContainerEdit.setOnClickListener(null);
            }
            // Unlike the other modes, this one hides the prompt section and shows only incident
            // details. The close button is brought to the front so the details layout can't cover
            // it.
            mNoticePromptContainer.setVisibility(View.GONE);


            set911ButtonVisibility();
            setProCallButtonVisibility();

            mNoticeIncidentContainer.setVisibility(View.VISIBLE);
            mBottomDrawer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            mNoticeContainer.setVisibility(View.VISIBLE);
            mCloseMapNoticeContainerButton.bringToFront();

        }
    }

    private void set911ButtonVisibility() {
        // The emergency button appears only on devices with telephony.
        if (mApp.mState.hasTelephony()) {
            m911Button.setVisibility(View.VISIBLE);
        }
        else {
            m911Button.setVisibility(View.GONE);
        }
    }

    private void setProCallButtonVisibility() {
        // The pro-call button needs both telephony and pro-user status.
        if (mApp.mState.hasTelephony() && mApp.mProfileManager.getProUserStatus()) {
            mArcAngelButton.setVisibility(View.VISIBLE);
        }
        else {
            mArcAngelButton.setVisibility(View.GONE);
        }
    }

    public class MessageAppVisibilityChange {
        /**
         * Carries the visibility flag that onResume and onPause post as a sticky message.
         */
        public boolean mVisible;
        public MessageAppVisibilityChange(boolean status) {
            mVisible = status;
        }
    }

    /**
     * Lets other code request a screen change. The handler applies it and removes the sticky copy.
     */
    public static class MessageNavigateToFragment {
        public String mFragmentTag;
        public Class<?> mFragmentClass;
        public MessageNavigateToFragment(String fragmentTag, Class<?> fragmentClass) {
            mFragmentTag = fragmentTag;
            mFragmentClass = fragmentClass;
        }
    }

    //
    // nested classes
    ////////////////////

    public static class LoadingFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // Shows only the loading layout, which stays beneath the map until hideNonMapFragments
            // hides it.
            return inflater.inflate(R.layout.activity_loading, container, false);
        }

    }

    /**
     * Overlay of floating buttons above the map. It has three states: closed, user panel open and
     * management panel open. Each state sets every container's visibility explicitly, so the
     * result doesn't depend on the previous state.
     */
    public static class MainFragment extends Fragment {
        private ArcAngel mApp;
        private EventBus mBus = EventBus.getDefault();
        /**
         * The parent view group received in onCreateView, kept public.
         */
        public ViewGroup mContainer;
        private View mRootView;

        ImageView mUserOpenButton;
        ImageView mCollapseUserButton;
        ImageView mStatusButton;
        ImageView mProButon;
        ImageView mCall911;
        ImageView mExpandManagementButton;
        ImageView mCollapseManagemntButton;
        ImageView mEmergencybutton;
        ImageView mFireButton;
        ImageView mMedicalButton;
        ImageView mPoliceButton;

        RelativeLayout mUserOpenButtonContainer;
        RelativeLayout mCollapseUserButtonContainer;
        RelativeLayout mStatusButtonContainer;
        RelativeLayout mProButonContainer;
        RelativeLayout mCall911Container;
        RelativeLayout mExpandManagementButtonContainer;
        RelativeLayout mCollapseManagemntButtonContainer;
        RelativeLayout mEmergencybuttonContainer;
        RelativeLayout mFireButtonContainer;
        RelativeLayout mMedicalButtonContainer;
        RelativeLayout mPoliceButtonContainer;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // Views are bound in setupButtonCallbacks before configureButtonsClosed reads them.
            // The sticky calendar check tells the activity whether to show its calendar shortcut.
            View rootView = inflater.inflate(R.layout.fragment_activity_main, container, false);
            mRootView = rootView;
            mApp = (ArcAngel) getActivity().getApplication();
            mContainer = container;
            setupButtonCallbacks();
            configureButtonsClosed();
            mBus.postSticky(new MessageCheckCalendarStatus());
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The fragment registers for sticky events on resume, so it receives the latest
            // MessageResetButtons posted while it was paused.
            mBus.registerSticky(this);
        }

        @Override
        public void onPause() {
            mBus.unregister(this);
            super.onPause();
        }

        private void setupButtonCallbacks() {
            mUserOpenButton = (ImageView) mRootView.findViewById(R.id.map_button_user_open);
            mUserOpenButtonContainer = (RelativeLayout) mRootView.findViewById(R.id.map_button_user_open_container);
            mUserOpenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandUserButtons();
                }
            });

            mStatusButton =  (ImageView) mRootView.findViewById(R.id.map_button_status);
            mStatusButtonContainer =  (RelativeLayout) mRootView.findViewById(R.id.map_button_status_container);
            // The status button calls the activity's private prompt method through a cast. That
            // works only while the host is an ActivityMain.
            mStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityMain)getActivity()).showStatusPromptNoIncident();
                }
            });

            mProButon =(ImageView) mRootView.findViewById(R.id.map_button_pro);
            mProButonContainer = (RelativeLayout) mRootView.findViewById(R.id.map_button_pro_container);
            mProButon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.placeProCall();
                }
            });

            mCall911 =(ImageView) mRootView.findViewById(R.id.map_button_911);
            mCall911Container = (RelativeLayout) mRootView.findViewById(R.id.map_button_911_container);
            mCall911.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.call911();
                }
            });

            mEmergencybutton =(ImageView) mRootView.findViewById(R.id.map_button_emergency);
            mEmergencybuttonContainer = (RelativeLayout) mRootView.findViewById(R.id.map_button_emergency_container);
            mEmergencybutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The emergency, fire, medical and police buttons each ask the incident
                    // manager to start an incident from the perimeter with their own string label,
                    // then close the panels and show a toast.
                    mApp.mIncidentManager.triggerIncidentFromPerimeter(getString(R.string.major_emergency));
                    postPerimeterActivation();
                }
            });

            mFireButton =(ImageView) mRootView.findViewById(R.id.map_button_fire);
            mFireButtonContainer = (RelativeLayout) mRootView.findViewById(R.id.map_button_fire_container);
            mFireButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.mIncidentManager.triggerIncidentFromPerimeter(getString(R.string.fire_request));
                    postPerimeterActivation();
                }
            });

            mMedicalButton =(ImageView) mRootView.findViewById(R.id.map_button_medical);
            mMedicalButtonContainer = (RelativeLayout) mRootView.findViewById(R.id.map_button_medical_container);
            mMedicalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.mIncidentManager.triggerIncidentFromPerimeter(getString(R.string.medical_request));
                    postPerimeterActivation();
                }
            });

            mPoliceButton =(ImageView) mRootView.findViewById(R.id.map_button_police);
            mPoliceButtonContainer = (RelativeLayout) mRootView.findViewById(R.id.map_button_police_container);
            mPoliceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.mIncidentManager.triggerIncidentFromPerimeter(getString(R.string.police_request));
                    postPerimeterActivation();
                }
            });

            mExpandManagementButton =(ImageView) mRootView.findViewById(R.id.map_button_manager_open);
            mExpandManagementButtonContainer = (RelativeLayout) mRootView.findViewById(R.id.map_button_manager_open_container);
            mExpandManagementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandManagementButtons();
                }
            });

            mCollapseUserButton =(ImageView) mRootView.findViewById(R.id.map_button_user_close);
            mCollapseUserButtonContainer = (RelativeLayout) mRootView.findViewById(R.id.map_button_user_close_container);
            mCollapseUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configureButtonsClosed();
                }
            });

            mCollapseManagemntButton =(ImageView) mRootView.findViewById(R.id.map_button_manager_close);
            mCollapseManagemntButtonContainer = (RelativeLayout) mRootView.findViewById(R.id.map_button_manager_close_container);
            mCollapseManagemntButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configureButtonsClosed();
                }
            });
        }

        /**
         * Closes every panel and shows a toast for the incident creation attempt. No result is
         * awaited here.
         */
        public void postPerimeterActivation() {
            configureButtonsClosed();
            Toast.makeText(getActivity(), getString(R.string.incident_creation_attempt), Toast.LENGTH_LONG).show();

        }

        /**
         * Re-posts the calendar check, drops this message's sticky copy and closes the panels.
         */
        public void onEventMainThread(MessageQuickButtonsReset msg) {
            mBus.postSticky(new MessageCheckCalendarStatus());
            mBus.removeStickyEvent(msg);
            configureButtonsClosed();
        }


        /**
         * Closed state: the user-open button is always shown, and the management-open button is
         * shown only inside a manageable perimeter. All the other buttons are hidden.
         */
        public void configureButtonsClosed() {
            Timber.d("manageable: configure buttons closed");
            if (mApp.mIncidentManager.inManageablePerimeters()) {
                Timber.d("manageable: setting visible");
                mExpandManagementButtonContainer.setVisibility(View.VISIBLE);
            }
            else {
                Timber.d("manageable: setting INvisible");
                mExpandManagementButtonContainer.setVisibility(View.INVISIBLE);
            }


            mUserOpenButtonContainer.setVisibility(View.VISIBLE);

            mCollapseManagemntButtonContainer.setVisibility(View.INVISIBLE);
            mCollapseUserButtonContainer.setVisibility(View.INVISIBLE);
            mStatusButtonContainer.setVisibility(View.INVISIBLE);
            mProButonContainer.setVisibility(View.INVISIBLE);
            mCall911Container.setVisibility(View.INVISIBLE);
            mEmergencybuttonContainer.setVisibility(View.INVISIBLE);
            mFireButtonContainer.setVisibility(View.INVISIBLE);
            mMedicalButtonContainer.setVisibility(View.INVISIBLE);
            mPoliceButtonContainer.setVisibility(View.INVISIBLE);
        }
        /**
         * If the management panel is open, everything closes. Otherwise only a visible
         * open-management button is hidden, leaving an open user panel alone.
         */
        public void disableManagementButtons() {
            Timber.d("disablemanagementbuttons");

            if (mCollapseManagemntButtonContainer.getVisibility ()  == View.VISIBLE) {
                configureButtonsClosed();
            }
            else if (mExpandManagementButtonContainer.getVisibility() == View.VISIBLE)
                mExpandManagementButtonContainer.setVisibility(View.INVISIBLE);
        }

        public void enableManagementButtons() {
            // The open-management button is shown only when neither panel is open and it is
            // INVISIBLE. An expanded panel is never disturbed by an ENABLE message.
            if ((mCollapseManagemntButtonContainer.getVisibility() !=View.VISIBLE) && (mCollapseUserButtonContainer.getVisibility() != View.VISIBLE) && (mExpandManagementButtonContainer.getVisibility() == View.INVISIBLE) ) {
                Timber.d("manageable: explicitly making visible");
                mExpandManagementButtonContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The user panel shows its close button and, for telephony devices, the emergency call.
         * The pro call also needs pro status, and the status button needs an active incident. The
         * management controls and the open-user button are hidden.
         */
        private void expandUserButtons() {
            mCollapseUserButtonContainer.setVisibility(View.VISIBLE);

            if (mApp.mState.hasTelephony() &&  mApp.mProfileManager.getProUserStatus()){
                mProButonContainer.setVisibility(View.VISIBLE);
            }
            else {
                mProButonContainer.setVisibility(View.INVISIBLE);
            }


            if (mApp.mState.hasTelephony()) {
                mCall911Container.setVisibility(View.VISIBLE);
            }
            else {
                mCall911Container.setVisibility(View.INVISIBLE);
            }

            if (mApp.mIncidentManager.inActiveIncident())
                mStatusButtonContainer.setVisibility(View.VISIBLE);
            else
                mStatusButtonContainer.setVisibility(View.INVISIBLE);

            mCollapseManagemntButtonContainer.setVisibility(View.INVISIBLE);
            mExpandManagementButtonContainer.setVisibility(View.INVISIBLE);
            mUserOpenButtonContainer.setVisibility(View.INVISIBLE);

            mEmergencybuttonContainer.setVisibility(View.INVISIBLE);
            mFireButtonContainer.setVisibility(View.INVISIBLE);
            mMedicalButtonContainer.setVisibility(View.INVISIBLE);
            mPoliceButtonContainer.setVisibility(View.INVISIBLE);

        }


        private void expandManagementButtons() {

            // The management panel opens only when the profile manager says a perimeter manager is
            // inside a perimeter. Otherwise the overlay falls back to the closed state.
            if (mApp.mProfileManager.perimeterManagerInPerimeter()) {


                mEmergencybuttonContainer.setVisibility(View.VISIBLE);
                mFireButtonContainer.setVisibility(View.VISIBLE);
                mMedicalButtonContainer.setVisibility(View.VISIBLE);
                mPoliceButtonContainer.setVisibility(View.VISIBLE);

                mCollapseManagemntButtonContainer.setVisibility(View.VISIBLE);
                mExpandManagementButtonContainer.setVisibility(View.INVISIBLE);
                mUserOpenButtonContainer.setVisibility(View.INVISIBLE);
                mCollapseUserButtonContainer.setVisibility(View.INVISIBLE);
                mStatusButtonContainer.setVisibility(View.INVISIBLE);
                mProButonContainer.setVisibility(View.INVISIBLE);
                mCall911Container.setVisibility(View.INVISIBLE);
            }
            else {
                configureButtonsClosed();
            }
        }

        /**
         * The no-argument form closes all panels. The int form sets mResetManagementButtons, so
         * the handler only enables or disables the management button without closing an open user
         * panel.
         */
        public static class MessageResetButtons {
            public static final int DISABLE=0;
            public static final int ENABLE=1;
            boolean mResetManagementButtons = false;
            int mEnable=DISABLE;
            public MessageResetButtons() {
                mResetManagementButtons = false;
            }
            public MessageResetButtons(int enable) {
                mResetManagementButtons=true;
                mEnable=enable;
            }
        }

        public static class MessageQuickButtonsReset {}

        public void onEventMainThread(MessageResetButtons msg) {
            // ENABLE calls enableManagementButtons. Any other value, including DISABLE, calls
            // disableManagementButtons.
            if(msg.mResetManagementButtons) {
                if (msg.mEnable == MessageResetButtons.ENABLE) {
                    Timber.d("manageable: oemt explicitly calling");
                    enableManagementButtons();
                }
                else
                    disableManagementButtons();
            }
            else {
                configureButtonsClosed();
            }
        }
    }

    //
    // nav drawer callbacks
    /////////////////////////

    @Override
    public void onNavigationDrawerItemSelected(int index) {
        // Selections are ignored until onCreate has set mContainerIdReady and the drawer fragment
        // exists. An open drawer is closed first.
        if (mNavigationDrawerFragment != null && mContainerIdReady) {
            if (mNavigationDrawerFragment.isDrawerOpen())
                mNavigationDrawerFragment.closeDrawer();

            // The item list is read from the drawer fragment's public field at selection time, so
            // the index matches the list it is showing now.
            List<NavigationItem> navItems = mNavigationDrawerFragment.mNavigationItems;

            // handles navigation drawer item changes
            Class<?> nextActivity = navItems.get(index).getNextActivity();
            Class<?> nextFragment = navItems.get(index).getNextFragment();
            // An item with an activity starts it. An item with a fragment navigates within this
            // container. Logout is recognised by its text, and anything else is only logged.
            if (nextActivity != null) {
                startActivity(new Intent(this, nextActivity));
            } else if (nextFragment != null) {
                int extra = navItems.get(index).getExtra();
                // A non-negative extra selects a users tab. It is posted as sticky before
                // navigating, so FragmentUsers receives it even if it is created by this
                // navigation.
                if (extra >= 0) {
                    mBus.postSticky(new FragmentUsers.MessageUserTab(extra));
                }
                navigateToFragment(navItems.get(index).getNextFragmentTag(), nextFragment);
            } else if (navItems.get(index).getText().equals(getString(R.string.navigation_user_logout))) {
                // Logout clears the stored token, stops the location service, deletes the cache
                // directory, then relaunches the launcher activity with CLEAR_TOP.
                mApp.mState.setAuthenticationToken("");
                this.stopService(new Intent(this, ServiceLocation.class));
                deleteCache(mApp);
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                Timber.d("onNavigationDrawerItemSelected with null fragment");
            }
        }
    }

    private static void deleteCache(Context context) {
        // Any exception from the cache deletion is swallowed, so logout carries on even if files
        // remain.
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first, stopping at the first child that can't be deleted and returning false.
     * Entries after it are left in place. A plain file goes straight to delete.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    @Override
    public void onBackPressed() {
        // An open drawer only closes. Otherwise back acts only when the deque holds more than 3
        // tags. For example, [profile, map, map, loading] pops "profile" and then "map", and
        // navigating to "map" pushes it back, leaving 3 tags so a further back does nothing.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            // Handle your back stack here
            if (mBackStack.size() > 3) {
                Timber.d("bs size: " + mBackStack.size());
                String current = mBackStack.pop();
                Timber.d("popped: " + current);
                String backTo = mBackStack.pop();
                Timber.d("first: " + backTo);
                navigateToFragment(backTo, null);
            }
            getSupportActionBar().invalidateOptionsMenu();
        }
    }

    //
    // Other messages
    ///////////////////

    public void onEventMainThread(ProfileManager.MessageUserStatusChanged msg) {
        // A change in the user's status closes the banner, so a stale prompt is not left showing.
        // The sticky copy is dropped.
        mBus.removeStickyEvent(msg);
        Timber.d("main activity should reformat");
        Timber.d("promptissue hideNoticeContainer 6");
        hideNoticeContainer();
    }

    public void onEventMainThread(IncidentManager.MessageZoom msg) {
        // Only stores the geohash. The actual zoom waits for the next Location event with a ready
        // map.
        mZoomToWhenReady=msg.mZoomTo;
        mBus.removeStickyEvent(msg);
    }



    public void onEventMainThread(Location loc) {
        if (mApp.appIsVisible()) {
            // While visible, the first fix with a ready map and no pending zoom centres on the
            // user and clears the app's flag so it happens once. A pending zoom target takes
            // priority and is applied once, then cleared.
            if (mApp.mNeverCenteredOnUser && mMapReady && (mZoomToWhenReady == null)) {
                LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
                // Zoom level 18 on Google Maps is close enough to show individual buildings.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 18));
                mApp.mNeverCenteredOnUser = false;
            } else if (mMapReady && (mZoomToWhenReady != null)) {
                mApp.mIncidentManager.mMapContents.zoomToBounds(mZoomToWhenReady, mApp.mServiceLocation.getCurrentLocation(), mMap);
                mZoomToWhenReady = null;
            }
        }
    }

    public void onEventMainThread(MessageNavigateToFragment msg) {
        navigateToFragment(msg.mFragmentTag, msg.mFragmentClass);
        // The sticky copy is removed after navigating so the same request isn't replayed at the
        // next onResume.
        mBus.removeStickyEvent(msg);
    }
}
