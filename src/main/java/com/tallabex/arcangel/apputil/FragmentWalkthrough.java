/*
 * Shows one walkthrough page, choosing its layout from a content string "1" to "6" set through
 * newInstance. The string is saved to and restored from the instance state bundle, so a recreated
 * fragment inflates the same page.
 */
package com.tallabex.arcangel.apputil;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallabex.arcangel.R;

public final class FragmentWalkthrough extends Fragment {
	private static final String KEY_CONTENT = "TestFragment:Content";

	public static FragmentWalkthrough newInstance(String content) {
		FragmentWalkthrough fragment = new FragmentWalkthrough();
		// Set directly on the field rather than as an argument, so a fragment recreated by the
		// system gets its page only from the saved bundle read in onCreate.
		fragment.mContent = content;
		return fragment;
	}

	/**
	 * Kept when nothing was restored; this value matches no page, so onCreateView then returns a
	 * null view.
	 */
	private String mContent = "???";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.i("mContent",mContent);
		View wt = null;
		// Matching ignores case; any string other than "1" to "6" leaves wt null.
		if (mContent.equalsIgnoreCase("1")) {
			wt = inflater.inflate(R.layout.wt_p01, container,false);
		}
		else if (mContent.equalsIgnoreCase("2")) {
			wt = inflater.inflate(R.layout.wt_i01_incident, container,false);
		}
		else if (mContent.equalsIgnoreCase("3")) {
			wt = inflater.inflate(R.layout.wt_i02_safe, container,false);
		}
		else if (mContent.equalsIgnoreCase("4")) {
			wt = inflater.inflate(R.layout.wt_i03_pro, container,false);
		}
		else if (mContent.equalsIgnoreCase("5")) {
			wt = inflater.inflate(R.layout.wt_i04_update, container,false);
		}
		else if (mContent.equalsIgnoreCase("6")) {
			wt = inflater.inflate(R.layout.wt_i05_nav, container,false);
		}
		return (wt);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}
}
