/*
 * Feeds a ViewPager with six walkthrough pages, each a FragmentWalkthrough built from one of the
 * strings "1" to "6". Pages leaving the pager are also removed from their FragmentManager, except
 * the last one.
 */
package com.tallabex.arcangel.apputil;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

public class FragmentAdapterWalkthrough extends FragmentPagerAdapter {
	private static final String       TAG     = "WalkthroughFragmentAdapter";
	public static final int POSITION_PAGE_1 = 0;
	public static final int POSITION_PAGE_2 = 1;
	public static final int POSITION_PAGE_3 = 2;
	public static final int POSITION_PAGE_4 = 3;
	public static final int POSITION_PAGE_5 = 4;
	public static final int POSITION_PAGE_6 = 5;
	public static final int POSITION_PAGE_7 = 6;
	public static final int POSITION_PAGE_8 = 7;
	public static final int POSITION_PAGE_9 = 8;

	private static final String[] CONTENT = new String[] { "1", "2", "3", "4", "5", "6" };

	@Override
	public Fragment getItem(int position) {
		Log.e(TAG,"in getItem()");
		// Positions wrap around the content array, so position 7 would give "2"; with getCount()
		// at six the pager only asks for 0 to 5.
		return (FragmentWalkthrough.newInstance(CONTENT[position % CONTENT.length]));
	}

	public FragmentAdapterWalkthrough(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return (CONTENT.length);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("DESTROY", "position: " + position);
		super.destroyItem(container, position, object);
		// the last page is not removed
		if (position != getCount() - 1 && position != getCount() && position != getCount()+1) {
			Log.d("DESTROY", "for real position: " + position);
			final FragmentManager manager = ((Fragment) object).getFragmentManager();
			final FragmentTransaction trans = manager.beginTransaction();
			trans.remove((Fragment) object);
			trans.commit();
		}
	}
}
