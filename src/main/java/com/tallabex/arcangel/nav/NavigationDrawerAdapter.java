/*
 * Binds NavigationItem rows into a RecyclerView drawer list, inflating one drawer_row per item and
 * styling it by type: headings, items and subitems each write their text into their own view, and
 * only items get an icon. Pressing and selecting both store a row index and ask RecyclerView to
 * rebind the old and new rows, and the rebinding paints the highlight. Clicks on non-heading rows
 * pass their position to the NavigationDrawerCallbacks set on the adapter, so that receiver must
 * be set for clicks to have any effect.
 */
package com.tallabex.arcangel.nav;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallabex.arcangel.R;

import java.util.List;

import timber.log.Timber;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    /**
     * Holds the row's RelativeLayout with id item_name; onBindViewHolder looks up every child view
     * from it on each bind and paints its background.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout layoutView;

        public ViewHolder(View layoutViewIn) {
            super(layoutViewIn);
            layoutView = (RelativeLayout) layoutViewIn.findViewById(R.id.item_name);

        }
    }

    /**
     * Receiver of row clicks; null until setNavigationDrawerCallbacks is called, and clicks are
     * dropped while it is null.
     */
    private NavigationDrawerCallbacks mNavigationDrawerCallbacks;
    /**
     * Index of the selected row; starts at 0 and changes only through selectPosition.
     */
    private int mSelectedPosition;
    /**
     * Index of the row under a finger, or -1 when no row is pressed.
     */
    private int mTouchedPosition = -1;
    /**
     * Kept by reference, so changes the caller makes to this list show up after a notify call.
     */
    private List<NavigationItem> mData;

    public NavigationDrawerAdapter(List<NavigationItem> dataIn) {
        mData = dataIn;
    }

    public NavigationDrawerCallbacks getNavigationDrawerCallbacks() {
        return mNavigationDrawerCallbacks;
    }

    public void setNavigationDrawerCallbacks(NavigationDrawerCallbacks navigationDrawerCallbacks) {
        mNavigationDrawerCallbacks = navigationDrawerCallbacks;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {

        final int rowType = mData.get(i).getType();

        Timber.v("onBindViewHolder " + i + " row_heading: " + mData.get(i).getType() + " " + mData.get(i).getText());

        TextView txt = (TextView) viewHolder.layoutView.findViewById(R.id.nav_item_text);
        ImageView image = (ImageView) viewHolder.layoutView.findViewById(R.id.nav_item_icon);
        TextView count = (TextView) viewHolder.layoutView.findViewById(R.id.nav_item_count);
        View separator = viewHolder.layoutView.findViewById(R.id.nav_separator);

        TextView headerTxt = (TextView) viewHolder.layoutView.findViewById(R.id.nav_item_text_header);
        TextView subitemTxt = (TextView) viewHolder.layoutView.findViewById(R.id.nav_subitem_text);

        final NavigationItem navitem = mData.get(i);
        // Each view is reset before its type switch because RecyclerView reuses rows; without the
        // reset, a row recycled from an item into a heading would keep the item's text, count and
        // icon. Only the view matching the row type gets text, and the others stay visible but
        // empty.
        txt.setText("");
        txt.setVisibility(View.VISIBLE);
        switch (rowType) {
            case NavigationItem.ITEM_ITEM:
                txt.setText(navitem.getText());
                break;
        }

        headerTxt.setText("");
        headerTxt.setVisibility(View.VISIBLE);
        switch (rowType) {
            case NavigationItem.ITEM_HEADING:
                headerTxt.setText(navitem.getText());
                break;
        }

        subitemTxt.setText("");
        subitemTxt.setVisibility(View.VISIBLE);
        switch (rowType) {
            case NavigationItem.ITEM_SUBITEM:
                subitemTxt.setText(navitem.getText());
                break;
        }

        count.setText("");
        count.setVisibility(View.VISIBLE);
        // A badge appears only for items and subitems with a nonzero count; e.g. a count of 4
        // shows "4", while a count of 0, or any heading, leaves it empty.
        if (navitem.getCount() != 0) {
            switch (rowType) {
                case NavigationItem.ITEM_ITEM:
                    count.setText("" + navitem.getCount());
                    break;
                case NavigationItem.ITEM_SUBITEM:
                    count.setText("" + navitem.getCount());
                    break;
            }

        }

        // The transparent image clears any icon left from an earlier binding; only items with a
        // drawable get a new icon.
        image.setImageResource(android.R.color.transparent);
        image.setVisibility(View.VISIBLE);
        if (navitem.getDrawable() != null) {
            switch (rowType) {
                case NavigationItem.ITEM_ITEM:
                    image.setImageDrawable(navitem.getDrawable());
                    break;
            }

        }

        // The separator shows only on headings; INVISIBLE rather than GONE keeps its space in item
        // and subitem rows.
        separator.setVisibility(View.VISIBLE);
        switch (rowType) {
            case NavigationItem.ITEM_ITEM:
                separator.setVisibility(View.INVISIBLE);
                break;
            case NavigationItem.ITEM_SUBITEM:
                separator.setVisibility(View.INVISIBLE);
                break;
        }


        // Pressing a row marks it as touched so it rebinds highlighted, and lifting or cancelling
        // clears the mark; the listener uses the position i captured at this binding.
        viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Timber.i("onTouch");
                // known actions are not consumed so the click listener still fires
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Timber.i("onTouch down action");
                        touchPosition(i);
                        break;
                    case MotionEvent.ACTION_UP:
                        Timber.i("onTouch up action");
                        touchPosition(-1);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Timber.i("onTouch move action");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Timber.i("onTouch cancel action");
                        touchPosition(-1);
                        break;
                    default:
                        // Actions not listed above are consumed here and go no further.
                        return true;
                }
                return false;
            }
        });


        // Heading rows ignore clicks; other rows report the position they were bound at.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rowType != NavigationItem.ITEM_HEADING) {
                    if (mNavigationDrawerCallbacks != null) {
                        mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(i);
                    }
                }
            }
        });



        //set selected row background color
        if (rowType != NavigationItem.ITEM_HEADING) {
            // A row shows dark blue if it is selected or pressed, and light black otherwise.
            // Headings are always light black, also in a row reused from a highlighted one.
            if (mSelectedPosition == i || mTouchedPosition == i) {
                Timber.i("changing background color");
                viewHolder.layoutView.findViewById(R.id.item_name).setBackgroundColor(
                        viewHolder.layoutView.findViewById(R.id.item_name).getContext().getResources().getColor(R.color.arcangel_blue_dark));
            } else {
                viewHolder.layoutView.findViewById(R.id.item_name).setBackgroundColor(
                        viewHolder.layoutView.findViewById(R.id.item_name).getContext().getResources().getColor(R.color.arcangel_black_light));
            }
        } else {
            viewHolder.layoutView.findViewById(R.id.item_name).setBackgroundColor(
                    viewHolder.layoutView.findViewById(R.id.item_name).getContext().getResources().getColor(R.color.arcangel_black_light));
        }


    }

    /**
     * Moves the pressed highlight by rebinding both the old and the new row, so the old one loses
     * its color. Negative values mean no row and are not notified; e.g. pressing row 3 notifies
     * row 3, and lifting notifies row 3 again while mTouchedPosition goes back to -1.
     */
    private void touchPosition(int position) {
        int lastPosition = mTouchedPosition;
        mTouchedPosition = position;
        if (lastPosition >= 0) {
            notifyItemChanged(lastPosition);
        }
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }


    /**
     * Moves the selection highlight by rebinding the previous and the new row; both are notified
     * without a check, so passing the current index just rebinds that one row.
     */
    public void selectPosition(int position) {
        int lastPosition = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(lastPosition);
        notifyItemChanged(position);


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mData != null ? mData.size() : 0;
    }
}
