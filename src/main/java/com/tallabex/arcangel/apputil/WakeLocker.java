/*
 * Hands out numbered tickets that keep the device awake, backed by one partial wake lock and one
 * screen-on wake lock. acquire takes the matching lock only when that lock's flag is clear, and it
 * records the ticket. release drops the ticket and frees the lock once its set is empty. Both
 * methods synchronize on the instance, which guards the flags, sets and counter.
 */
package com.tallabex.arcangel.apputil;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class WakeLocker {

    private Context mContext;
    private android.os.PowerManager.WakeLock mPartialWakeLock;
    private android.os.PowerManager.WakeLock mFullWakeLock;

    private boolean mPartialAcquired = false;
    private boolean mFullAcquired = false;

    /**
     * Outstanding tickets per lock. Each ticket sits in exactly one set, chosen by screenOn at
     * acquire time.
     */
    private Set<Long> mPendingFull = new HashSet<Long>();
    private Set<Long> mPendingPartial = new HashSet<Long>();


    private Long mCount = 0L;


    public WakeLocker (Context ctx) {

        mContext = ctx;

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ArcAngel");
        mFullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ArcAngel");
    }



    synchronized public Long acquire(boolean screenOn) {
        // Post-increment hands out 0, 1, 2 and so on, so every id is unique within this instance.
        Long rtn = mCount++;

        if (screenOn && !mFullAcquired) {
            mFullWakeLock.acquire();
            mFullAcquired = true;
            mPendingFull.add(rtn);
        } else if (screenOn) {
            mPendingFull.add(rtn);
        } else if (!screenOn && !mPartialAcquired) {
            mPartialWakeLock.acquire();
            mPartialAcquired = true;
            mPendingPartial.add(rtn);
        } else if (!screenOn) {
            mPendingPartial.add(rtn);
        }

        return rtn;
    }

    /**
     * Unknown or already released ids change nothing, so calling release twice with one id
     * releases the underlying lock at most once.
     */
    synchronized public void release (Long id) {
        if (mPendingFull.contains(id)) {
            mPendingFull.remove(id);
            if (mPendingFull.size() == 0) {
                mFullWakeLock.release();
                mFullAcquired = false;
            }
        }

        if (mPendingPartial.contains(id)) {
            mPendingPartial.remove(id);
            Timber.d("set size "+mPendingPartial.size());
            if (mPendingPartial.size() == 0) {
                mPartialWakeLock.release();
                mPartialAcquired = false;
            }
        }
    }

}
