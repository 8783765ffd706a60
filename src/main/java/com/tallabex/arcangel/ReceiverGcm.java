package com.tallabex.arcangel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tallabex.arcangel.apputil.WakeLocker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import timber.log.Timber;

/**
 * Holds a wake lock from receipt until a subscriber sets mHandled and posts a message back. A
 * handled message covers every push still pending, so each receiver then releases its own id.
 */
public class ReceiverGcm extends BroadcastReceiver {
	private EventBus mBus = EventBus.getDefault();
	private Long mId;
	
	public class MessageGcm {
		Intent mIntent;
		boolean mHandled;
		Long mId;
		WakeLocker mWakeLocker;
		MessageGcm(Intent intent, boolean handled, Long id, WakeLocker wakeLocker){
			mIntent = intent;
			mHandled = handled;
			mId = id;
			mWakeLocker = wakeLocker;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ArcAngel app = (ArcAngel) context.getApplicationContext();
		WakeLocker wl = app.mWakeLocker;
		Long id = mId = wl.acquire(false);
		
		Timber.d("received push");		
		// Registered before posting, so this receiver also gets its own unhandled copy and ignores
		// it. It stays registered until a handled copy arrives.
		mBus.register(this);
		
		// Sticky, so a subscriber that registers later still gets the push.
		mBus.postSticky(new MessageGcm(intent, false, id, wl));
		Timber.d("posted push intent to mBus");
		Timber.d("push details: "+intent.getAction());
		
		Bundle b = intent.getExtras();
		Set<String> s = b.keySet();
		for (String key : s) {
			Timber.d("Bundle contains: "+key+":"+b.getString(key));
		}
		
		setResultCode(Activity.RESULT_OK);
	}
	
	public void onEventMainThread(MessageGcm message) {
		Timber.d("got intent back");
		// If we get the intent back after it has been handled, lets remove it
		if (message.mHandled) {
			Timber.d("it was handled");		
			mBus.removeStickyEvent(message);
			message.mWakeLocker.release(mId);
			
			mBus.unregister(this);
		} 
	}

}
