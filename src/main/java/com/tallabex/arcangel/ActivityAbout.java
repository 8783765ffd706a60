package com.tallabex.arcangel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.NavigableMap;
import java.util.TreeMap;

import timber.log.Timber;

public class ActivityAbout extends ActionBarActivity
{
    private HashSet<String> mFragmentNameSet = new HashSet<>();
    private HashMap<String,Fragment> mFragmentMap = new HashMap<>();
    private String mCurrentFragmentName = "";

    private Fragment mAboutFragment =null;
    private Fragment mHelpFragment =null;
    private Fragment mEULAFragment =null;
    private Fragment mPrivacyFragment =null;
    private Fragment mOSSFragment =null;
    private Fragment mDetailsFragment =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar ab = getSupportActionBar();

        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        setContentView(R.layout.activity_about);

        // A "noToolbar" bundle is built here but not passed to the fragments.
        Bundle bundle = new Bundle();
        bundle.putBoolean("noToolbar", true);

        // After a recreation (a rotation) the fragment manager has restored the fragments, each
        // shown or hidden as it was; they are taken by tag instead of being made and added again.
        boolean restored = savedInstanceState != null;
        mAboutFragment = restored ? getFragmentManager().findFragmentByTag("About") : new AboutFragment();

        mHelpFragment = restored ? getFragmentManager().findFragmentByTag("Help") : new HelpFragment();

        mEULAFragment = restored ? getFragmentManager().findFragmentByTag("EULA") : new EULAFragment();

        mPrivacyFragment = restored ? getFragmentManager().findFragmentByTag("Privacy") : new PrivacyFragment();

        mOSSFragment = restored ? getFragmentManager().findFragmentByTag("OSS") : new OSSFragment();

        mDetailsFragment = restored ? getFragmentManager().findFragmentByTag("Details") : new DetailsFragment();

        // create a list of all the fragment names and tags
        mFragmentNameSet.add("About");
        mFragmentNameSet.add("Help");
        mFragmentNameSet.add("EULA");
        mFragmentNameSet.add("Privacy");
        mFragmentNameSet.add("OSS");
        mFragmentNameSet.add("Details");

        // create a map of all the fragment names mapped to fragment objects
        mFragmentMap.put("About", mAboutFragment);
        mFragmentMap.put("Help", mHelpFragment);
        mFragmentMap.put("EULA", mEULAFragment);
        mFragmentMap.put("Privacy", mPrivacyFragment);
        mFragmentMap.put("OSS", mOSSFragment);
        mFragmentMap.put("Details", mDetailsFragment);

        if (restored) {
            return;
        }

        // Add all the fragments initially.
        getFragmentManager().beginTransaction()
                .add(R.id.container, mAboutFragment, "About")
                .add(R.id.container, mHelpFragment, "Help")
                .add(R.id.container, mEULAFragment, "EULA")
                .add(R.id.container, mPrivacyFragment, "Privacy")
                .add(R.id.container, mOSSFragment, "OSS")
                .add(R.id.container, mDetailsFragment, "Details")
                .commit();

        /// Now show the fragment asked for in the Intent and hide all the others.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        String fragmentName = getIntent().getStringExtra("fragment");

        if (fragmentName != null && fragmentName.equals(HelpFragment.FRAGMENT_TAG)){
            ft.hide(mAboutFragment).hide(mEULAFragment).hide(mPrivacyFragment).hide(mOSSFragment).hide(mDetailsFragment);
            mCurrentFragmentName = "Help";
        } else {
            ft.hide(mHelpFragment).hide(mEULAFragment).hide(mPrivacyFragment).hide(mOSSFragment).hide(mDetailsFragment);
            mCurrentFragmentName = "About";
        }
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_about, menu);
        return true;
    }

    private HashSet<String> getVisibleFragmentTags(){

        HashSet<String> rtn = new HashSet<>();
        Fragment frag = null;

        for(String tag : mFragmentNameSet){
            // get the fragment
            frag = getFragmentManager().findFragmentByTag(tag);
            if (frag != null){
               Timber.d("EXISTS: "+tag);
               if(frag.isVisible()){
                   Timber.d("IS VISIBLE:"+tag);
                   rtn.add(tag);
               }
            }
        }
        return rtn;
    }

    private FragmentTransaction hideAllBut(FragmentTransaction ft, FragmentManager fm, String tag){

        Timber.d("in hideAllBut");

        HashSet<String> vfrags = getVisibleFragmentTags();

        for(String frag_tag: vfrags){
            Timber.d("-"+frag_tag);
            if(!frag_tag.equals(tag)) {
                Timber.d("--"+frag_tag);
                Timber.d("hiding: " + frag_tag);
                ft = ft.hide(fm.findFragmentByTag(frag_tag));
            }
        }
        Timber.d("leavign hideAllBut");
        return ft;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        String reqTag;

        switch (item.getItemId()) {
            case R.id.action_help:
                reqTag = "Help";
                ft.show(mHelpFragment);
                hideAllBut(ft, fm, reqTag);
                break;
            case R.id.action_about:
                reqTag = "About";
                ft.show(mAboutFragment);
                hideAllBut(ft, fm, reqTag);
                break;
            case R.id.action_license_agreement:
                reqTag = "EULA";
                ft.show(mEULAFragment);
                hideAllBut(ft, fm, reqTag);
                break;
            case R.id.action_privacy_policy:
                reqTag = "Privacy";
                ft.show(mPrivacyFragment);
                hideAllBut(ft, fm, reqTag);
                break;
            case R.id.action_installation_oss:
                reqTag = "OSS";
                ft.show(mOSSFragment);
                hideAllBut(ft, fm, reqTag);
                break;
            case R.id.action_installation_details:
                reqTag = "Details";
                ft.show(mDetailsFragment);
                hideAllBut(ft, fm, reqTag);
                break;
        }

        // only commit when one of the fragment items was selected
        if (!ft.isEmpty()) {
            ft.addToBackStack(null).commit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the privacy policy page in a WebView.
     */
    public static class PrivacyFragment extends Fragment {
        private ArcAngel mApp;
        private boolean mNoToolbar = false;
        private View mRootView;

        public PrivacyFragment() {
        }

        @JavascriptInterface
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activity_about, container, false);
            WebView webview;

            mApp = (ArcAngel) getActivity().getApplication();
            mRootView = rootView;

            if (getArguments() != null) {
                mNoToolbar = getArguments().getBoolean("noToolbar");
            }

            setHasOptionsMenu(true);
            webview = (WebView) rootView.findViewById(R.id.about_webview);
            Timber.d("about to load url");
            String url = mApp.mAboutManager.getPrivacyUrl();
            Timber.d(url);
            webview.setWebChromeClient(new WebChromeClient());
            webview.setWebViewClient(new WebViewClient());

            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
            webview.loadUrl(url); // set the data source
            Timber.d("ActivityHelp mNoToolbar:" + mNoToolbar);
            return rootView;
        }
    }
    /**
     * Shows the open source software page in a WebView.
     */
    public static class OSSFragment extends Fragment {
        private ArcAngel mApp;
        private boolean mNoToolbar = false;
        private View mRootView;

        public OSSFragment() {
        }

        @JavascriptInterface
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activity_about, container, false);
            WebView webview;

            mApp = (ArcAngel) getActivity().getApplication();
            mRootView = rootView;

            if (getArguments() != null) {
                mNoToolbar = getArguments().getBoolean("noToolbar");
            }

            setHasOptionsMenu(true);
            webview = (WebView) rootView.findViewById(R.id.about_webview);
            Timber.d("about to load url");
            String url = mApp.mAboutManager.getOssUrl();
            Timber.d(url);
            webview.setWebChromeClient(new WebChromeClient());
            webview.setWebViewClient(new WebViewClient());

            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
            webview.loadUrl(url); // set the data source
            Timber.d("ActivityHelp mNoToolbar:" + mNoToolbar);
            return rootView;
        }
    }
    /**
     * Shows the license agreement page in a WebView.
     */
    public static class EULAFragment extends Fragment {
        private ArcAngel mApp;
        private boolean mNoToolbar = false;
        private View mRootView;

        public EULAFragment() {
        }

        @JavascriptInterface
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activity_about, container, false);
            WebView webview;

            mApp = (ArcAngel) getActivity().getApplication();
            mRootView = rootView;

            if (getArguments() != null) {
                mNoToolbar = getArguments().getBoolean("noToolbar");
            }

            setHasOptionsMenu(true);
            webview = (WebView) rootView.findViewById(R.id.about_webview);
            Timber.d("about to load url");
            String url = mApp.mAboutManager.getEulaUrl();
            Timber.d(url);
            webview.setWebChromeClient(new WebChromeClient());
            webview.setWebViewClient(new WebViewClient());

            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
            webview.loadUrl(url); // set the data source
            Timber.d("ActivityHelp mNoToolbar:" + mNoToolbar);
            return rootView;
        }
    }
    /**
     * Help page with buttons to open the info page and to e-mail support.
     */
    public static class HelpFragment extends Fragment {
        private boolean mNoToolbar = false;
        private EventBus mBus = EventBus.getDefault();

        public HelpFragment() {
        }
        public static final String FRAGMENT_TAG = "help";
        public static final int MENU_ENTRY_NAME_RESOURCE = R.string.navigation_misc_help;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activity_help, container, false);

            if (getArguments() != null) {
                mNoToolbar = getArguments().getBoolean("noToolbar");
            }
            Timber.d("ActivityHelp mNoToolbar:" + mNoToolbar);

            Button aboutButton;

            aboutButton = (Button) rootView.findViewById(R.id.help_info_button);
            if (getActivity() instanceof ActivityMain){
                aboutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBus.postSticky(new ActivityMain.MessageNavigateToFragment(AboutFragment.FRAGMENT_TAG, AboutFragment.class));
                    }
                });
            } else {
                aboutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBus.postSticky(new ActivityMain.MessageNavigateToFragment(AboutFragment.FRAGMENT_TAG, AboutFragment.class));
                        Intent intent = new Intent(getActivity(), ActivityMain.class);
                        startActivity(intent);
                    }
                });
            }

            Button emailButton;

            emailButton = (Button) rootView.findViewById(R.id.help_email_button);
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String encodedBody = Base64.encodeToString(((ArcAngel) getActivity().getApplication()).mGson.toJson(
                            DetailsFragment.getSettingsDetails(getActivity().getApplicationContext(), ((ArcAngel) getActivity().getApplication())).descendingMap()
                    ).getBytes(), Base64.DEFAULT);

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ArcAngel Support - Android");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n------Please do not edit the content below, it can be used to assist with your support request------\n" +
                            encodedBody +
                            "\n------Please do not edit the content above, it can be used to assist with your support request------\n"
                            );
                    startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
                }
            });

            return rootView;
        }
    }

    /**
     * Shows the about page in a WebView.
     */
    public static class AboutFragment extends Fragment {
        private ArcAngel mApp;
        private boolean mNoToolbar = false;
        private View mRootView;

        public AboutFragment() {
        }

        public static final String FRAGMENT_TAG = "info";
        public static final int MENU_ENTRY_NAME_RESOURCE = R.string.english_info;

        @JavascriptInterface
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activity_about, container, false);
            WebView webview;

            mApp = (ArcAngel) getActivity().getApplication();
            mRootView = rootView;

            if (getArguments() != null) {
                mNoToolbar = getArguments().getBoolean("noToolbar");
            }

            setHasOptionsMenu(true);
            webview = (WebView) rootView.findViewById(R.id.about_webview);
            Timber.d("about to load url");
            String url = mApp.mAboutManager.getAboutUrl();
            Timber.d(url);
            webview.setWebChromeClient(new WebChromeClient());
            webview.setWebViewClient(new WebViewClient());

            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
            webview.loadUrl(url); // set the data source
            Timber.d("ActivityHelp mNoToolbar:" + mNoToolbar);
            return rootView;
        }
    }

    /**
     * Lists app, account and build details as numbered key/value entries.
     */
    public static class DetailsFragment extends Fragment {
        private ArcAngel mApp;
        private boolean mNoToolbar = false;
        private View mRootView;
        private ViewGroup mContainer;
        private Context mContext;
        private int mCount;

        private String mAboutUrl = "http://www.vendor.example/about/";
        private String mEULAUrl = "http://legal.vendor.example/1/eula.html";
        private String mPrivacyUrl = "http://legal.vendor.example/1/privacy.html";
        private String mOSSUrl = "http://www.google.com";

        public DetailsFragment() {
        }
        private void addViewEntry(String key, String value){

            ViewGroup newView;

            newView = (ViewGroup) LayoutInflater.from(mContext)
                    .inflate(R.layout.detail_entry, mContainer, false);

            mApp = (ArcAngel) getActivity().getApplication();

            TextView countView;
            countView = (TextView) newView.findViewById(R.id.detail_count);
            countView.setText(""+mCount);

            TextView keyView;
            keyView = (TextView) newView.findViewById(R.id.detail_key);
            keyView.setText(key);

            TextView valueView;
            valueView = (TextView) newView.findViewById(R.id.detail_value);
            valueView.setText(value);
            mContainer.addView(newView, 0);
            mCount--;
        }
        public void setAboutUrl(String url){
            mAboutUrl = url;
        }
        public String getAboutUrl(){
            return mAboutUrl;
        }
        public void setEULAUrl(String url){
            mEULAUrl = url;
        }
        public String getEULAUrl(){
            return mEULAUrl;
        }
        public void setPrivacyUrl(String url){
            mPrivacyUrl = url;
        }
        public String getPrivacyUrl(){
            return mPrivacyUrl;
        }
        public void setOSSUrl(String url){
            mOSSUrl = url;
        }
        public String getOSSUrl(){
            return mOSSUrl;
        }

        public static NavigableMap<String,String> getSettingsDetails(Context context, ArcAngel app){

            NavigableMap<String,String> rtn = new TreeMap<>();

            rtn.put("Navigation State Profile Viewed", "" + app.mState.getProfileViewedStatus());
            rtn.put("Navigation State Purchases Viewed", "" + app.mState.getPurchaseViewedStatus());
            rtn.put("Navigation State Walkthrough Viewed", "" + app.mState.getWalkthroughCompletedStatus());
            rtn.put("Google Play Services Verified", ""+app.mState.getGooglePlayServicesVerified());
            rtn.put("ArcAngel Token", ""+!app.mState.getAuthenticationToken().equals(""));
            rtn.put("Account Lockedout", ""+app.mState.getProfile().subscription.lockedOut);
            rtn.put("App Min Version",""+ app.mAboutManager.getMinVersion());
            rtn.put("License URL", app.mAboutManager.getEulaUrl());
            rtn.put("Privacy URL", app.mAboutManager.getPrivacyUrl());
            rtn.put("About URL", app.mAboutManager.getAboutUrl());
            rtn.put("OSS URL", app.mAboutManager.getOssUrl());
            rtn.put("Google User", app.mState.getProfile().auths.google.email);
            rtn.put("Membership Status", ""+app.mState.getProfile().subscription.membership);
            rtn.put("Pro Subscription Status", ""+app.mState.getProfile().subscription.pro);
            rtn.put("Corporate User Status", ""+app.mState.getProfile().subscription.prime);
            rtn.put("Has Play Store Receipts", ""+app.mState.getProfile().subscription.receipts.size());
            rtn.put("Build Time", context.getString(R.string.build_datetime));
            rtn.put("Source Version",context.getString(R.string.git_version)+" "+context.getString(R.string.git_branch));
            rtn.put("Build Type", context.getString(R.string.build_type));
            rtn.put("Server URL", app.mState.getServerUrl());
            rtn.put("Package Name", context.getPackageName());
            rtn.put("Media set directory", app.mStorageDirName);
            try {
                rtn.put("Version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Timber.e(e.getMessage());
            }
            try {
                rtn.put("Version Code", Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                Timber.e(e.toString());
            }

            return rtn;
        }

        private void drawBasedOnState(){

            mContainer.removeAllViews();

            NavigableMap<String, String> toShow = getSettingsDetails(mContext, mApp).descendingMap();

            mCount = toShow.keySet().size();

            // entries are inserted at the top, so iterate in descending order
            for (String key : toShow.keySet()) {
                addViewEntry(key, toShow.get(key));
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_settings_details, container, false);

            if (getArguments() != null) {
                mNoToolbar = getArguments().getBoolean("noToolbar");
            }
            Timber.d("ActivityHelp mNoToolbar:" + mNoToolbar);

            mContainer = (ViewGroup) rootView.findViewById(R.id.detail_list);
            mRootView = rootView;
            mContext = rootView.getContext();

            mApp = (ArcAngel) getActivity().getApplication();

            drawBasedOnState();

            return rootView;
        }
    }

}
