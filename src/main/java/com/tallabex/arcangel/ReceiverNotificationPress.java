/*
 * Turns notification button broadcasts into sticky EventBus messages carrying a press type.
 * Because the messages are sticky, a subscriber that registers later still receives the latest
 * one. The intent action is compared exactly against five fixed strings, each mapped to one PRESS
 * constant.
 */
package com.tallabex.arcangel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

public class ReceiverNotificationPress extends BroadcastReceiver {
	/**
	 * Press types carried by MessageNotificationPress, one for each notification action below.
	 */
	public static final int PRESS_SAFE = 0;
	public static final int PRESS_UNSAFE = 1;
	public static final int PRESS_MAP = 2;
	public static final int PRESS_NEWS = 3;
	public static final int PRESS_CALENDAR = 4;
	private EventBus mBus = EventBus.getDefault();
	
	public static class MessageNotificationPress {
		public int mPressType;
		/**
		 * The constructor is package-private, so only code in this package creates these messages.
		 */
		MessageNotificationPress(int pressType){
			mPressType = pressType;
		}
	}	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Timber.d("received notification press");
		
		String action = intent.getAction();
		Timber.d("action: "+action);	
		
		// An action matching none of the five strings posts nothing and is only logged.
		if(action.equals("com.tallabex.arcangel.notificationclick.SAFE")) {
			mBus.postSticky(new MessageNotificationPress(PRESS_SAFE));
		} else if(action.equals("com.tallabex.arcangel.notificationclick.UNSAFE")) {
			mBus.postSticky(new MessageNotificationPress(PRESS_UNSAFE));
		} else if(action.equals("com.tallabex.arcangel.notificationclick.MAP")) {
			mBus.postSticky(new MessageNotificationPress(PRESS_MAP));
		} else if(action.equals("com.tallabex.arcangel.notificationclick.NEWS")) {
			mBus.postSticky(new MessageNotificationPress(PRESS_NEWS));
		} else if(action.equals("com.tallabex.arcangel.notificationclick.CALENDAR")) {
			mBus.postSticky(new MessageNotificationPress(PRESS_CALENDAR));
		}
		Timber.d("posted push intent to mBus");
	}
}
