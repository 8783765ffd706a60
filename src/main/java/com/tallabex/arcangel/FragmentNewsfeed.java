/*
 * Shows the user's notifications in a list that can be refreshed by pulling, dismissed by swiping
 * and opened by tapping. Rows come from the NewsfeedManager held by the application: the fragment
 * asks it to refresh, then takes an array either directly or from a MessageNewsFeed delivered by
 * the event bus while the fragment is resumed. mItems is the single list that the adapter, the
 * swipe callback and the click handler all read and change by position, so each change is followed
 * by notifyDataSetChanged. Deletions and read marks are reported to the manager as well as applied
 * locally.
 */
package com.tallabex.arcangel;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallabex.arcangel.apputil.NewsfeedManager;
import com.tallabex.arcangel.apputil.SwipeDismissRecyclerViewTouchListener;
import com.tallabex.arcangel.arcangelapi.Model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentNewsfeed extends Fragment {
    public final static int MENU_ENTRY_NAME_RESOURCE = R.string.english_newsfeed;
    public final static String FRAGMENT_TAG = "newsfeed";

    private EventBus mBus = EventBus.getDefault();


    private NewsfeedManager mNewsfeedManager;
    private List<Model.Notification> mItems;
    private static final int ITEMS_COUNT = 20;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView.Adapter<FragmentNewsfeed.CustomViewHolder> mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private View mRootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_newsfeed, container, false);

        // The manager lives on the application object, not on this fragment, so it outlives a
        // recreated view.
        mNewsfeedManager = ((ArcAngel)getActivity().getApplication()).mNewsfeedManager;
        mNewsfeedManager.refreshNewsfeed();

        // Order matters: the adapter built in initRecyclerView reads mItems, and setData below
        // needs both mAdapter and mSwipeRefreshLayout, so calling setData before these steps would
        // throw a NullPointerException.
        initData();
        initRecyclerView();
        initSwipeRefresh();

        // Force an initial setting of data from what the manager already holds
        setData(mNewsfeedManager.getNewsFeed());

        return mRootView;
    }

    private void initSwipeRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by the swipe stays visible until setData runs, which happens
                // when a MessageNewsFeed arrives.
                mNewsfeedManager.refreshNewsfeed();
            }
        });
    }

    private void initData() {
        mItems = new ArrayList<>();
    }

    /**
     * Copies the array and hides the empty label. On null or empty input the old rows are cleared
     * and the empty label shown. The spinner is always stopped, including for an empty result.
     */
    private void setData(Model.Notification[] newsItems) {
        if (newsItems != null && newsItems.length > 0) {
            // A fresh ArrayList is needed because Arrays.asList is fixed-size and onDismiss calls
            // remove on mItems, which would throw UnsupportedOperationException. The anonymous
            // adapter reads the field, so it sees the new list.
            mItems = new ArrayList<>(Arrays.asList(newsItems));
            mAdapter.notifyDataSetChanged();
            ((TextView)mRootView.findViewById(R.id.fragment_newsfeed_empty)).setVisibility(View.INVISIBLE);
        } else {
            mItems.clear();
            mAdapter.notifyDataSetChanged();
            ((TextView)mRootView.findViewById(R.id.fragment_newsfeed_empty)).setVisibility(View.VISIBLE);
        }
        mSwipeRefreshLayout.setRefreshing(false);

    }

    /**
     * EventBus calls this on the main thread because of its name, and only while the fragment is
     * registered, between onResume and onPause. registerSticky also replays the last sticky
     * MessageNewsFeed at resume, if one was posted.
     */
    public void onEventMainThread(NewsfeedManager.MessageNewsFeed msg) {
        setData(msg.mNewsItems);
    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new RecyclerView.Adapter<CustomViewHolder>() {

            ArcAngel mApp;

            @Override
            public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Inflated with attachToRoot false because RecyclerView attaches the row itself;
                // the parent is still passed so the row's layout params resolve.
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.newsfeed_row, viewGroup, false);

                return new CustomViewHolder(v);
            }

            @Override
            public void onBindViewHolder(CustomViewHolder viewHolder, int i) {
                Model.Notification newsItem = mItems.get(i);
                viewHolder.mTitle.setText(newsItem.title);

                // Unread items get a bold title. The else branch resets recycled rows that were
                // last bound to an unread item.
                if (newsItem.read) {
                    viewHolder.mTitle.setTypeface(null, Typeface.NORMAL);
                } else {
                    viewHolder.mTitle.setTypeface(null, Typeface.BOLD);
                }

                viewHolder.mBody.setText(newsItem.body);

                // The icon shows only when there is at least one attachment and the first one is
                // non-empty: attachments [] or [""] hide it, while ["x"] shows it.
                if (newsItem.attachments.size() > 0 && !newsItem.attachments.get(0).equals("")) {
                    viewHolder.mAttachmentImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mAttachmentImage.setVisibility(View.GONE);
                }
                // The pattern gives a 12-hour clock with seconds and an AM/PM marker.
                viewHolder.mDate.setText(ArcAngel.formattedDateTime("yyyy-MM-dd h:mm:ss a", newsItem.createdAt));

            }

            @Override
            public int getItemCount() {
                return mItems.size();
            }
        };

        mRecyclerView.setAdapter(mAdapter);
        final SwipeDismissRecyclerViewTouchListener touchListener =
                new SwipeDismissRecyclerViewTouchListener(
                        mRecyclerView,
                        new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return true;
                            }

                            @Override
                            public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                // Positions arrive highest first, so a removal never shifts
                                // indices still to be processed. For [5, 2], item 5 goes before
                                // item 2; removing 2 first would move the old item 5 to index 4.
                                // The id is sent to the manager before the row leaves mItems,
                                // since afterwards that position holds a different item.
                                for (int position : reverseSortedPositions) {
                                    mNewsfeedManager.deleteNewsItem(mItems.get(position).id);
                                    mItems.remove(position);
                                    if (mItems.size() == 0) {
                                        ((TextView) mRootView.findViewById(R.id.fragment_newsfeed_empty)).setVisibility(View.VISIBLE);
                                    }
                                }

                                mAdapter.notifyDataSetChanged();
                            }
                        });
        mRecyclerView.setOnTouchListener(touchListener);
        mRecyclerView.setOnScrollListener(touchListener.makeScrollListener());
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Navigation is posted first. The item id then goes out as a sticky event,
                        // so it stays on the bus for a subscriber that registers after this post.
                        mBus.post(new ActivityMain.MessageNavigateToFragment("newsitem", FragmentNewsItem.class));
                        mBus.postSticky(new FragmentNewsItem.MessageDisplayNewsItem(mItems.get(position).id));

                        mNewsfeedManager.markNewsItemRead(mItems.get(position).id);
                        // The local flag is set too, so the rebind below drops the bold title at
                        // once without waiting for a new array from the manager.
                        mItems.get(position).read = true;
                        mAdapter.notifyDataSetChanged();
                    }
                }));

    }


    @Override
    public void onResume() {
        super.onResume();
        // Pairing this with unregister in onPause limits bus delivery to the resumed state, when
        // the views created in onCreateView exist.
        mBus.registerSticky(this);
    }

    @Override
    public void onPause() {
        mBus.unregister(this);
        super.onPause();
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Turns single taps on a row into onItemClick calls with the row's adapter position; it only
     * observes touch events and never claims them.
     */
    public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;

        public RecyclerItemClickListener(Context c, OnItemClickListener listener) {
            mListener = listener;
            // Because onSingleTapUp returns true, mGestureDetector.onTouchEvent reports true for
            // the up event of a tap, so scrolls and swipes do not count as clicks.
            mGestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        GestureDetector mGestureDetector;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Every event is fed to the detector so it can follow the gesture from down to up. The
            // click fires only when a child lies under the touch point.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
            }
            // Returning false leaves the gesture with the RecyclerView, so scrolling and swiping
            // still work.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    private class CustomViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private TextView mBody;
        private ImageView mAttachmentImage;
        private TextView mDate;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.newsfeed_row_title);
            mBody = (TextView) itemView.findViewById(R.id.newsfeed_row_body);
            mAttachmentImage = (ImageView) itemView.findViewById(R.id.newsfeed_row_attachment);
            mDate = (TextView) itemView.findViewById(R.id.newsfeed_row_date);
        }
    }
}
