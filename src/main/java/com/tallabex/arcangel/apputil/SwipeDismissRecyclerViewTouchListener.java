package com.tallabex.arcangel.apputil;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a RecyclerView that lets the user swipe a row sideways
 * to dismiss it. A row dragged past half its width, or flung sideways, slides
 * out and its position is reported to the callbacks once the animation ends;
 * a shorter drag springs back. Vertical moves are left to the list.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {

    /**
     * Callbacks asking whether a row may be dismissed and telling that rows
     * were dismissed.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    private final RecyclerView mRecyclerView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    /**
     * True while the list scrolls; no swipe starts then.
     */
    private boolean mPaused = false;
    /**
     * True while a dismissed row slides out; positions stay valid until it is reported.
     */
    private boolean mDismissing = false;
    private boolean mSwiping = false;
    private float mDownX;
    private float mDownY;
    private View mRow;
    private int mPosition = RecyclerView.NO_POSITION;
    private VelocityTracker mVelocityTracker;

    /**
     * Constructor.
     * @param recyclerView The list whose rows can be dismissed.
     * @param callbacks Called to ask for and report dismissals.
     */
    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = recyclerView.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Returns a scroll listener to set on the RecyclerView, which pauses
     * swiping while the list scrolls.
     * @return The scroll listener.
     */
    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                mPaused = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                reset();
                if (mPaused || mDismissing) return false;
                View row = mRecyclerView.findChildViewUnder(event.getX(), event.getY());
                if (row == null) return false;
                int position = mRecyclerView.getChildAdapterPosition(row);
                if (position == RecyclerView.NO_POSITION || !mCallbacks.canDismiss(position)) return false;
                mRow = row;
                mPosition = position;
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                // false, so the list still gets the touch and can scroll.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mRow == null) return false;
                mVelocityTracker.addMovement(event);
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                if (!mSwiping) {
                    if (Math.abs(dy) > mSlop && Math.abs(dy) >= Math.abs(dx)) {
                        // A vertical move belongs to the list.
                        reset();
                        return false;
                    }
                    if (Math.abs(dx) <= mSlop) return false;
                    mSwiping = true;
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);
                }
                mRow.setTranslationX(dx);
                mRow.setAlpha(Math.max(0f, 1f - Math.abs(dx) / Math.max(1, mRow.getWidth())));
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (mRow == null) return false;
                if (!mSwiping) {
                    reset();
                    return false;
                }
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float dx = event.getRawX() - mDownX;
                float vx = mVelocityTracker.getXVelocity();
                float vy = mVelocityTracker.getYVelocity();
                int width = mRow.getWidth();
                boolean flung = Math.abs(vx) >= mMinFlingVelocity && Math.abs(vx) > Math.abs(vy)
                        && (vx > 0) == (dx > 0);
                if (Math.abs(dx) > width / 2 || flung) {
                    dismiss(mRow, mPosition, dx > 0 ? width : -width);
                } else {
                    springBack(mRow);
                }
                reset();
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mRow != null && mSwiping) springBack(mRow);
                reset();
                return false;
            }
        }
        return false;
    }

    /**
     * Slides a row out, then reports its position and restores the row view,
     * which the list reuses.
     */
    private void dismiss(final View row, final int position, int toX) {
        mDismissing = true;
        row.animate().translationX(toX).alpha(0f).setDuration(mAnimationTime).withEndAction(new Runnable() {
            @Override
            public void run() {
                mDismissing = false;
                mCallbacks.onDismiss(mRecyclerView, new int[]{position});
                row.setTranslationX(0f);
                row.setAlpha(1f);
            }
        });
    }

    private void springBack(View row) {
        row.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime);
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mRow = null;
        mPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
    }
}
