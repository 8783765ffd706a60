/*
 * Holds one drawer row: its type, its text, an optional icon and count, and where a click should
 * lead. The destination is either an activity class or a fragment class with a tag and an optional
 * integer extra, and each chained setter clears the other kind, so the last one called wins.
 */
package com.tallabex.arcangel.nav;

import android.graphics.drawable.Drawable;

public class NavigationItem {

    /**
     * Row types that NavigationDrawerAdapter reads to choose the text view, the icon and the
     * separator.
     */
    public static final int ITEM_HEADING = 0;
    public static final int ITEM_ITEM = 1;
    public static final int ITEM_SUBITEM = 2;

    private int mType;
    private String mText;
    private String mNextFragmentTag;
    private Drawable mDrawable;
    /**
     * Zero shows no badge in the adapter.
     */
    private int mCount = 0;
    private Class<?> mNextActivity = null;
    private Class<?> mNextFragment = null;
    /**
     * Stays -1 unless the three-argument setNextFragment is used.
     */
    private int mExtra = -1;

    public NavigationItem(int type, String text, Drawable drawable, int count) {
        this.mType = type;
        this.mText = text;
        this.mDrawable = drawable;
        this.mCount = count;
        this.mNextActivity = null;
        this.mNextFragment = null;
    }

    /**
     * Returns this so a setter can be chained onto the constructor inside a list add.
     */
    public NavigationItem setNextActivity(Class<?> nextActivity) {
        this.mNextActivity = nextActivity;
        this.mNextFragment = null;
        return this;
    }

    /**
     * Leaves mExtra unchanged, so a new item keeps -1.
     */
    public NavigationItem setNextFragment(Class<?> nextFragment, String tag) {
        this.mNextActivity = null;
        this.mNextFragment = nextFragment;
        this.mNextFragmentTag = tag;
        return this;
    }

    // items that open the same fragment with the same tag are told apart by the extra
    public NavigationItem setNextFragment(Class<?> nextFragment, String tag, int extra) {
        this.mNextActivity = null;
        this.mNextFragment = nextFragment;
        this.mNextFragmentTag = tag;
        this.mExtra = extra;
        return this;
    }

    public int getExtra() {
        return mExtra;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        this.mDrawable = drawable;
    }

    public int getType() {
        return mType;
    }

    public int getCount() {
        return mCount;
    }

    public Class<?> getNextActivity() {
        return mNextActivity;
    }

    public String getNextFragmentTag() {
        return mNextFragmentTag;
    }

    public Class<?> getNextFragment() {
        // Null when no fragment was set or an activity was set last.
        if(mNextFragment != null) {
            return  (mNextFragment);
        }
        return null;
    }

}
