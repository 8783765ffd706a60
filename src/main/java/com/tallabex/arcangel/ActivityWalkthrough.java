/*
 * Drives a ViewPager of walkthrough fragments from one button whose label tracks the current page.
 * The page-change listener and the first call in onCreate both go through setButtonText, which
 * asks onLastPage whether the current index is the adapter's final one. A click either advances
 * one page or, on that final page, runs complete, which records the finished flag in the app state
 * that ActivityLoading reads to choose between this screen and ActivityMain.
 */
package com.tallabex.arcangel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.tallabex.arcangel.apputil.FragmentAdapterWalkthrough;

import timber.log.Timber;

// The walkthrough pages in a pager; "Next" moves on, and on the last page "Done" marks the
// walkthrough completed and opens the map.

public class ActivityWalkthrough extends FragmentActivity {

    private ArcAngel mApp;
    private ViewPager mPager;
    private FragmentAdapterWalkthrough mAdapter;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (ArcAngel) getApplication();

        setContentView(R.layout.activity_walkthrough);

        mAdapter = new FragmentAdapterWalkthrough(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.walkthrough_pager);
        mPager.setAdapter(mAdapter);

        mNextButton = (Button) findViewById(R.id.walkthrough_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLastPage()) {
                    complete();
                } else {
                    // setCurrentItem fires onPageSelected, so the label updates without being set
                    // here.
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setButtonText();
            }
        });
        // onPageSelected only fires on a change of page, so the label for the first page is set
        // directly.
        setButtonText();
    }

    private boolean onLastPage() {
        // With four pages the last index is 3, so only item 3 counts as last.
        return mPager.getCurrentItem() == mAdapter.getCount() - 1;
    }

    private void setButtonText() {
        mNextButton.setText(onLastPage() ? R.string.walkthrough_done : R.string.walkthrough_next);
    }

    private void complete() {
        Timber.d("walkthrough completed");
        mApp.mState.setWalkthroughCompletedStatus(true);

        // brings back the map when the drawer opened the walkthrough, else starts it
        startActivity(new Intent(this, ActivityMain.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
